package com.norsaria.modules.essentials;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.modules.utility.UtilityModule;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class EssentialsModule extends com.norsaria.module.Module {

    /** Set while the module is enabled; the static hooks treat null as "module off". */
    private static volatile EssentialsModule instance;

    private NickService nicks;
    private ItemCommands items;
    private RecipeMenu recipe;
    private Afk afk;

    public EssentialsModule(NorsaRia plugin) {
        super(plugin, "essentials");
    }

    @Override
    public String displayName() {
        return "Essentials";
    }

    @Override
    public String description() {
        return "Nicknames, mail, items, recipes, whois, list, AFK & admin tools";
    }

    @Override
    public Material icon() {
        return Material.COMMAND_BLOCK;
    }

    @Override
    protected void onEnable() {
        afk = new Afk(Math.max(1, config().getLong("afk.idle-minutes", 5)) * 60 * 20);
        register(afk);
        nicks = new NickService(this);
        nicks.register();
        new MailService(this).register();
        items = new ItemCommands(this);
        items.register();
        new AdminCommands(this).register();
        recipe = new RecipeMenu(this);
        recipe.register();
        instance = this;
    }

    @Override
    protected void onDisable() {
        instance = null;
        // The null checks allow a disable after an enable that never reached these fields.
        if (recipe != null) recipe.disable();
        if (items != null) items.disable();
    }

    NickService nicks() {
        return nicks;
    }

    Afk afk() {
        return afk;
    }

    /** Shows the player's nick (or styled real name) wherever the display name is used. */
    void refreshDisplayName(Player player) {
        player.displayName(nicks.nameComponent(player));
    }

    // ---- hooks for other modules (safe from any thread) ----

    public static boolean isVanished(Player player) {
        return Placeholders.isVanished(player);
    }

    public static boolean isAfk(Player player) {
        EssentialsModule module = instance;
        return module != null && module.afk.isAfk(player);
    }

    /** The nick as a component, or the styled real name while the module is off or no nick is set. */
    public static Component displayName(Player player) {
        EssentialsModule module = instance;
        return module == null ? styledRealName(player) : module.nicks.nameComponent(player);
    }

    /** The plain nick, or null when none is set or the module is off. */
    public static String nickname(Player player) {
        EssentialsModule module = instance;
        return module == null ? null : module.nicks.plainNick(player);
    }

    /** The real name in the prefix provider's name style. */
    static Component styledRealName(Player player) {
        String style = NorsaRia.get().prefixes().nameStyle(player);
        return style == null || style.isEmpty()
                ? Component.text(player.getName())
                : Text.parseNoCaps(style + player.getName() + "<reset>");
    }

    // ---- static helpers ----

    /** Adds the items to the inventory and drops what does not fit; true if anything was dropped. */
    static boolean give(Player player, ItemStack... items) {
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(items);
        leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        return !leftover.isEmpty();
    }

    /** Replaces each literal {@code <key>} with its value, before the text is parsed. */
    static String literal(String raw, String... keyValuePairs) {
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            raw = raw.replace("<" + keyValuePairs[i] + ">", keyValuePairs[i + 1]);
        }
        return raw;
    }

    static String lower(String input) {
        return input.toLowerCase(Locale.ROOT);
    }

    static int parseInt(String input, int fallback) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- helpers for the module's parts ----

    CoreCommand cmd(String name, String permission) {
        return command(name).permission(permission);
    }

    void register(Listener listener) {
        listen(listener);
    }

    BukkitTask repeat(Runnable task, long delay, long period) {
        return timer(task, delay, period);
    }

    BukkitTask delay(Runnable task, long delay) {
        return later(task, delay);
    }

    void global(CommandSender to, String key, TagResolver... placeholders) {
        UtilityModule.global(this, to, key, placeholders);
    }

    void noPermission(CommandSender sender) {
        UtilityModule.noPermission(this, sender);
    }

    void usage(CommandSender sender, String key, String label) {
        UtilityModule.usage(this, sender, key, label);
    }

    /** Sends a message and, to a player, the error sound. */
    void fail(CommandSender sender, String key, TagResolver... placeholders) {
        msg(sender, key, placeholders);
        if (sender instanceof Player player) play(player, "error");
    }

    /** The target gets {@code key}; another sender (or the console) gets {@code key-other}. */
    void feedback(CommandSender sender, Player target, String key, String sound, TagResolver... extra) {
        msg(target, key, extra);
        play(target, sound);
        if (!(sender instanceof Player self) || !self.equals(target)) {
            TagResolver[] placeholders = java.util.Arrays.copyOf(extra, extra.length + 1);
            placeholders[extra.length] = Text.ph("player", target.getName());
            msg(sender, key + "-other", placeholders);
            if (sender instanceof Player p) play(p, sound);
        }
    }

    /** Null after telling the sender; a hidden player is reported like an absent one. */
    Player findOnline(CommandSender sender, String name) {
        return UtilityModule.findOnline(this, sender, name);
    }

    /** Naming yourself skips the {@code <perm>.others} check; the console must name a target. */
    Player targetOrSelf(CommandSender sender, String[] args, int index, String perm, String usageKey, String label) {
        return UtilityModule.targetOrSelf(this, sender, args, index, perm, usageKey, label);
    }

    List<String> visibleNames(CommandSender sender) {
        return UtilityModule.visibleNames(this, sender);
    }

    /** The utility module's vanish rule; nobody is hidden while it is off. */
    boolean hiddenFrom(Player target, CommandSender viewer) {
        return UtilityModule.hidden(this, target, viewer);
    }

    void play(Player player, String key) {
        UtilityModule.play(this, player, key);
    }

    void playAt(Location location, String key) {
        var section = config().getConfigurationSection("sounds." + key);
        if (section != null) {
            Fx.sound(location, section.getString("sound"),
                    (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
        } else {
            Fx.sound(location, config().getString("sounds." + key), 1.0f, 1.0f);
        }
    }

    void particles(Player player, String key) {
        UtilityModule.particles(this, player, key);
    }

    String date(long millis) {
        return UtilityModule.date(this, millis);
    }

    /**
     * AFK state: a player is AFK after {@code afk.idle-minutes} of server ticks without moving,
     * chatting or a command.
     */
    static final class Afk implements Listener {

        /** The server tick of each online player's last activity. */
        private final Map<UUID, Integer> lastActive = new ConcurrentHashMap<>();
        private final long idleTicks;

        private Afk(long idleTicks) {
            this.idleTicks = idleTicks;
            Bukkit.getOnlinePlayers().forEach(this::active);
        }

        boolean isAfk(Player player) {
            Integer last = lastActive.get(player.getUniqueId());
            return last != null && Bukkit.getCurrentTick() - last > idleTicks;
        }

        private void active(Player player) {
            lastActive.put(player.getUniqueId(), Bukkit.getCurrentTick());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(PlayerJoinEvent event) {
            active(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            lastActive.remove(event.getPlayer().getUniqueId());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent event) {
            if (event.hasChangedOrientation() || event.hasChangedBlock()) active(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onChat(AsyncChatEvent event) {
            active(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onCommand(PlayerCommandPreprocessEvent event) {
            active(event.getPlayer());
        }
    }
}
