/*
 * Enables the chat module and runs the chat event. onEnable builds the filter, the formatter and
 * the preset map from config, then registers the listener and the commands; chatColor() reads the
 * presets while chat is being formatted. A chat event goes through the mute check, the filter and
 * the formatter, then viewers who ignore the sender are dropped and one prebuilt line replaces the
 * renderer, and mentions are notified on the main thread. Per-player choices such as colour
 * preset, ignore list and mention flag are kept as User settings.
 */
package com.norsaria.modules.chat;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.ranks.RanksModule;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/** Module entry point — wires the filter, formatter, private-message commands, staff
 *  commands and the chat colour picker together. */
public final class ChatModule extends com.norsaria.module.Module implements Listener {

    /**
     * Keys under which per-player choices are stored as User settings or flags.
     */
    static final String MENTIONS_FLAG = "chat.mentions";
    static final String IGNORED_SETTING = "chat.ignored";
    static final String SPY_FLAG = "chat.socialspy";
    /** Stored id of the chat-colour preset the player picked. */
    static final String COLOR_SETTING = "chat.color";

    /**
     * format is the MiniMessage prefix string; an empty permission means core.chat.color alone is
     * enough; slot is -1 when not set.
     */
    record ColorPreset(String id, String name, String format, Material material,
                       String permission, int slot) {}

    private ChatFilter filter;
    private ChatFormatter formatter;
    private MessageCommands messages;
    /**
     * Linked so presets keep their config order.
     */
    private final Map<String, ColorPreset> presets = new LinkedHashMap<>();
    /**
     * Volatile because it is read on the async chat thread and set through muted(boolean).
     */
    private volatile boolean muted;

    public ChatModule(NorsaRia plugin) { super(plugin, "chat"); }

    @Override public String displayName() { return "Chat"; }
    @Override public String description() { return "Chat format, mentions, filters, /msg, ignore and chat colours"; }
    @Override public Material icon() { return Material.WRITABLE_BOOK; }

    @Override
    protected void onEnable() {
        filter = new ChatFilter(config());
        // The formatter reads its config in its constructor, and chatColor() needs presets, so
        // loadPresets runs before the listener is registered.
        formatter = new ChatFormatter(this);
        loadPresets();

        listen(this);

        messages = new MessageCommands(this);
        messages.register();

        new StaffCommands(this).register();

        ChatColorMenu colorMenu = new ChatColorMenu(this);
        command("chatcolor").aliases("chatcolour").permission("core.chat.color").playerOnly()
                .description("Pick a colour for your chat messages")
                .executor((sender, label, args) -> colorMenu.open((Player) sender))
                .completer((sender, args) -> List.of())
                .register();
    }

    @Override
    protected void onDisable() {
        // Resets the mute so the next enable starts unmuted.
        muted = false;
    }

    private void loadPresets() {
        // Cleared so a second load does not keep presets that were removed from config.
        presets.clear();
        ConfigurationSection section = config().getConfigurationSection("chat-colors.presets");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry == null) continue;
            // Missing keys fall back to the id as name, "<white>", white dye, no permission and
            // slot -1.
            presets.put(id, new ColorPreset(id, entry.getString("name", id),
                    entry.getString("format", "<white>"),
                    ItemBuilder.material(entry.getString("material"), Material.WHITE_DYE),
                    entry.getString("permission", ""), entry.getInt("slot", -1)));
        }
    }

    /**
     * Lets other classes in this package create commands through the module.
     */
    CoreCommand cmd(String name) { return command(name); }

    ChatFormatter formatter() { return formatter; }
    Map<String, ColorPreset> presets() { return presets; }

    /** The prefix every chat line from this player starts with: their chosen preset (if
     *  they still hold its permission), else their rank's chat-color, else the default. */
    String chatColor(Player player) {
        User user = plugin.users().getIfLoaded(player.getUniqueId());
        // No loaded user or no stored choice skips the presets and uses the rank colour.
        String chosen = user == null ? null : user.setting(COLOR_SETTING);
        if (chosen != null) {
            ColorPreset preset = presets.get(chosen);
            // A stored preset id removed from config, or a lost permission, falls through to the
            // rank colour rather than failing.
            if (preset != null && player.hasPermission("core.chat.color")
                    && (preset.permission().isEmpty() || player.hasPermission(preset.permission()))) {
                return preset.format();
            }
        }
        String rank = RanksModule.chatColorOf(player);
        // Used when the rank gives null or an empty string.
        return rank == null || rank.isEmpty() ? config().getString("format.default-chat-color", "<gray>") : rank;
    }

    boolean muted() { return muted; }
    void muted(boolean state) { muted = state; }

    /**
     * Parsed again on every call from a comma-separated list; an unloaded user gives an empty set.
     */
    Set<UUID> ignored(Player player) {
        User user = plugin.users().getIfLoaded(player.getUniqueId());
        String raw = user == null ? null : user.setting(IGNORED_SETTING);
        Set<UUID> set = new HashSet<>();
        if (raw == null || raw.isEmpty()) return set;
        for (String id : raw.split(",")) {
            // Malformed ids are skipped so one bad entry does not drop the whole list.
            try { set.add(UUID.fromString(id.trim())); } catch (IllegalArgumentException ignore) {}
        }
        return set;
    }

    void ignored(Player player, Set<UUID> set) {
        // An empty set writes null instead of an empty string; get(player) is used here, not
        // getIfLoaded.
        plugin.users().get(player).setSetting(IGNORED_SETTING,
                set.isEmpty() ? null : set.stream().map(UUID::toString).collect(Collectors.joining(",")));
    }

    /** True when {@code viewer} should not receive {@code sender}'s messages. */
    boolean ignores(Player viewer, Player sender) {
        // Exempt senders reach everyone whatever the viewers' ignore lists say.
        if (sender.hasPermission("core.chat.ignore.exempt")) return false;
        return ignored(viewer).contains(sender.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Plain text drops any formatting on the incoming component; this string is what the
        // filter and the formatter see.
        String raw = PlainTextComponentSerializer.plainText().serialize(event.message());

        if (muted && !player.hasPermission("core.chat.bypass-mute")) {
            event.setCancelled(true);
            msg(player, "chat-muted");
            return;
        }
        ChatFilter.Result result = filter.check(player, raw, player.hasPermission("core.chat.bypass"));
        if (result.blocked()) {
            event.setCancelled(true);
            msg(player, result.blockKey(),
                    Text.ph("seconds", String.format(Locale.US, "%.1f", result.waitMillis() / 1000.0)));
            // Scheduled because the sound has to play on the main thread while this event may be
            // async.
            Bukkit.getScheduler().runTask(plugin, () -> Fx.sound(player,
                    config().getString("sounds.blocked", "entity.villager.no"), 0.7f, 1f));
            return;
        }

        // The item token needs the main-hand item; on the async chat thread that is read
        // through the scheduler.
        ItemStack item = raw.toLowerCase(Locale.ROOT).contains("[i") ? heldItem(player, event.isAsynchronous()) : null;
        // Formats the filtered text from the result, not the raw input.
        ChatFormatter.Parsed parsed = formatter.message(player, result.text(), item);
        Component line = formatter.line(player, parsed.message());

        // Drop viewers who ignore the sender.
        event.viewers().removeIf(viewer -> viewer instanceof Player other
                && other != player && ignores(other, player));
        // Each viewer gets the same prebuilt line; the display name and message passed to the
        // renderer are ignored.
        event.renderer(ChatRenderer.viewerUnaware((source, display, message) -> line));

        if (!parsed.mentioned().isEmpty()) {
            Set<Player> mentioned = parsed.mentioned();
            // Notifications run on the main thread one tick later with the captured set.
            Bukkit.getScheduler().runTask(plugin, () -> notifyMentions(player, mentioned));
        }
    }

    private ItemStack heldItem(Player player, boolean async) {
        // Read directly when already synchronous; the clone keeps later inventory changes out of
        // the shared item.
        if (!async) return player.getInventory().getItemInMainHand().clone();
        try {
            // Waits up to one second for the main thread; any failure, including a timeout,
            // returns null.
            return Bukkit.getScheduler().callSyncMethod(plugin,
                    () -> player.getInventory().getItemInMainHand().clone()).get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null; // the token then falls through as plain text
        }
    }

    private void notifyMentions(Player sender, Set<Player> targets) {
        for (Player target : targets) {
            // A target may have left between the chat event and this task.
            if (!target.isOnline()) continue;
            User user = plugin.users().getIfLoaded(target.getUniqueId());
            // The flag defaults to true, so a player with no stored flag, or an unloaded user,
            // still gets notified.
            if (user != null && !user.flag(MENTIONS_FLAG, true)) continue;
            // Skip targets who ignore the sender.
            if (ignores(target, sender)) continue;
            Text.actionBar(target, raw("mention-actionbar"),
                    Text.ph("player", sender.getName()), Text.ph("name", Placeholders.styledName(sender)));
            Fx.sound(target, config().getString("mentions.sound", "block.note_block.pling"),
                    (float) config().getDouble("mentions.volume", 1.0), (float) config().getDouble("mentions.pitch", 1.6));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears per-player state kept by the filter and the message commands.
        filter.forget(event.getPlayer().getUniqueId());
        messages.forget(event.getPlayer().getUniqueId());
    }

    static String join(String[] args, int from) {
        // Joins args from the given index with spaces: ["Steve","hi","there"] from 1 gives "hi
        // there", and from equal to the length gives "".
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }
}
