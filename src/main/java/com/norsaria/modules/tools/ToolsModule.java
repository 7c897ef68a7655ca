package com.norsaria.modules.tools;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;

/** Special tools - hammer, excavator, treecapitator, harvester hoe, sell wand,
 *  every one of them lifespan-limited - plus the shard currency and the shop
 *  that spends it.
 *
 *  <p>The shard store is exposed through the static accessors below and the
 *  {@code <shards>} placeholder, both of which other modules read softly. */
public final class ToolsModule extends com.norsaria.module.Module implements Listener {

    /** The Scoreboard module's placeholder registry - no compile dependency. */
    private static final String PLACEHOLDER_CLASS = "com.norsaria.modules.scoreboard.Placeholders";
    /** The live module, for the static shard accessors other modules call. */
    private static volatile ToolsModule instance;

    private final Map<String, ToolDef> tools = new LinkedHashMap<>();
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);
    private ToolItems items;
    private ShardStore shards;
    /** Whether {@code <shards>} was registered with the Scoreboard registry. */
    private boolean placeholderRegistered;

    public ToolsModule(NorsaRia plugin) {
        super(plugin, "tools");
    }

    @Override
    public String displayName() {
        return "Tools";
    }

    @Override
    public String description() {
        return "Hammers, treecapitator, harvester hoe, sell wand, shards and the tool shop";
    }

    @Override
    public Material icon() {
        return Material.NETHERITE_PICKAXE;
    }

    @Override
    protected void onEnable() {
        // The admin command is operator only, but the shop and shard
        // balance are open to everyone.
        permission("core.tools.admin", false);
        permission("core.toolshop", true);
        permission("core.shards", true);
        permission("core.shards.pay", true);
        permission("core.shards.admin", false);

        loadTools();
        this.items = new ToolItems(this);
        this.shards = new ShardStore(this);
        this.shards.load();
        // Published only after the shard store is built and loaded, so the static accessors never
        // reach a module whose store is still null.
        instance = this;

        listen(this);
        listen(new AreaTools(this));
        listen(new FarmTools(this));
        listen(new SellWand(this));
        ShardEarner earner = new ShardEarner(this);
        listen(earner);
        // 1200 ticks is 60 seconds at 20 ticks per second, so the earner runs once a minute, first
        // after one minute.
        timer(earner::tickMinute, 1200L, 1200L);
        // The first sweep comes after 200 ticks (10 seconds), then every 600 ticks (30 seconds)
        // for each online player.
        timer(() -> Bukkit.getOnlinePlayers().forEach(this::sweep), 200L, 600L);

        ToolsCommand toolsCmd = new ToolsCommand(this);
        command("tools").aliases("specialtools")
            .permission("core.tools.admin").description("Special tools")
            .executor(toolsCmd::execute).completer(toolsCmd::complete).register();
        // The executor casts the sender to Player and relies on playerOnly() to keep consoles out.
        command("toolshop").aliases("shardshop")
            .permission("core.toolshop").playerOnly().description("Buy special tools")
            .executor((sender, label, args) -> new ToolShop(this,
                (Player) sender).open())
            .completer((sender, args) -> List.of()).register();
        ShardsCommand shardsCmd = new ShardsCommand(this);
        command("shards").aliases("shard")
            .permission("core.shards").description("Shards balance")
            .executor(shardsCmd::execute).completer(shardsCmd::complete).register();

        registerPlaceholder();
    }

    @Override
    protected void onDisable() {
        unregisterPlaceholder();
        // Close only OUR views - other modules' menus stay open.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Only menus this module's shop owns are closed.
            if (Compat.topInventory(viewer).getHolder() instanceof Gui gui
                && ToolShop.owns(gui)) {
                viewer.closeInventory();
            }
        }
        // The store can be null when enable stopped before it was built; otherwise balances are
        // written out here.
        if (shards != null) {
            shards.flush();
        }
        // Cleared only when it still points at this module, so a newer instance that has already
        // taken over keeps serving the static accessors.
        if (instance == this) {
            instance = null;
        }
        tools.clear();
    }

    private void loadTools() {
        tools.clear();
        ConfigurationSection section = config().getConfigurationSection("tools");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection node = section.getConfigurationSection(id);
                // A key whose value is a plain scalar has no node and is reported as having no
                // valid type.
                ToolType type = node == null ? null : ToolType.parse(node.getString("type"));
                if (type == null) {
                    plugin.getLogger().warning("[tools] Tool '" + id
                        + "' has no valid type (HAMMER, EXCAVATOR, TREECAPITATOR, "
                        + "HARVESTER, SELL_WAND)");
                    continue;
                }
                // Ids are stored lower-case and tool() lower-cases its lookup, so ids are
                // case-insensitive. Two ids that differ only in case collide: the later definition
                // wins but keeps the earlier position in the map.
                String key = id.toLowerCase(Locale.ROOT);
                tools.put(key, new ToolDef(key, type, node));
                // The default follows settings.require-permission: open to all when it is off,
                // operator only when it is on. permission() updates an existing node, so the
                // change applies on reload.
                permission("core.tools.use." + key,
                    !config().getBoolean("settings.require-permission", false));
            }
        }
        blacklist.clear();
        for (String raw : config().getStringList("settings.blacklist")) {
            // Names that match no material are dropped without a warning.
            Material match = Material.matchMaterial(raw);
            if (match != null) {
                blacklist.add(match);
            }
        }
    }

    // ----------------------------------------------------------------- shards

    /** The player's shard balance - usable by other modules. 0 when unloaded. */
    public static long shards(UUID player) {
        ToolsModule m = instance;
        return m == null ? 0L : m.shards.get(player);
    }

    public static void addShards(UUID player, long amount) {
        ToolsModule m = instance;
        // Zero or negative amounts are ignored, so this never lowers a balance.
        if (m != null && amount > 0) {
            m.shards.add(player, amount);
        }
    }

    public static boolean takeShards(UUID player, long amount) {
        ToolsModule m = instance;
        // False both when the module is not loaded and when the store refuses the take.
        return m != null && m.shards.take(player, amount);
    }

    public static void setShards(UUID player, long amount) {
        ToolsModule m = instance;
        if (m != null) {
            m.shards.set(player, amount);
        }
    }

    // -------------------------------------------------------- public queries

    /** True when {@code item} is one of this module's expired tools - the hook
     *  other modules use to refuse it. */
    public static boolean isExpiredTool(ItemStack item) {
        ToolsModule m = instance;
        // Anything that is not one of this module's tools counts as not expired.
        return m != null && m.items.id(item) != null && m.items.expired(item);
    }

    /**
     * The presentation copy of {@code item} for other modules to host: a live
     * tool gets a fresh lore footer, everything else comes back untouched.
     */
    public static ItemStack displayCopy(ItemStack item) {
        ToolsModule m = instance;
        if (m == null || item == null) {
            return item;
        }
        ToolDef def = m.items.identify(item);
        if (def == null) {
            return item;
        }
        // Only the clone is refreshed; the caller's stack is never changed.
        ItemStack copy = item.clone();
        m.items.refresh(copy, def);
        return copy;
    }

    // ----------------------------------------------------------- expiry engine

    /**
     * Remove every expired tool the player carries and repaint the rest's
     * footers.
     */
    void sweep(Player player) {
        PlayerInventory inv = player.getInventory();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            ToolDef def = items.identify(item);
            if (def == null) {
                continue;
            }
            if (items.expired(item)) {
                inv.setItem(slot, null);
                // The slot is cleared first; the message then uses the removed stack's name.
                crumbled(player, item);
            } else if (items.expiresAt(item) > 0) {
                // Only tools with an expiry get their footer refreshed.
                items.refresh(item, def);
                // Written back so the refreshed footer reaches the slot, whether or not getItem
                // handed out a copy.
                inv.setItem(slot, item);
            }
        }
    }

    /** Drop the held tool the instant it has run out. */
    boolean expireHeld(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!items.expired(held)) {
            return false;
        }
        player.getInventory().setItemInMainHand(null);
        crumbled(player, held);
        return true;
    }

    private void crumbled(Player player, ItemStack item) {
        // A renamed tool shows its custom name; otherwise the client-translated material name is
        // used.
        net.kyori.adventure.text.Component name = item.getItemMeta()
            .hasDisplayName() ? item.getItemMeta().displayName()
            : net.kyori.adventure.text.Component.translatable(item.getType());
        msg(player, "tool-expired", Text.ph("tool", name));
        fx(player, "tool-break");
    }

    /** Catch an expired tool switched to while held. */
    @EventHandler
    public void onHeld(org.bukkit.event.player.PlayerItemHeldEvent event) {
        ItemStack item = event.getPlayer().getInventory()
            .getItem(event.getNewSlot());
        if (items.expired(item)) {
            event.getPlayer().getInventory().setItem(event.getNewSlot(), null);
            crumbled(event.getPlayer(), item);
        }
    }

    /**
     * Prune expired tools from every container as it opens. GUIs are skipped:
     * their slots hold menu icons, not items a player owns.
     */
    @EventHandler(ignoreCancelled = true)
    public void onOpen(org.bukkit.event.inventory.InventoryOpenEvent event) {
        // Menu views are left alone; their icons are not player items.
        if (event.getInventory().getHolder() instanceof Gui) {
            return;
        }
        org.bukkit.inventory.Inventory inv = event.getInventory();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (items.expired(inv.getItem(slot))) {
                inv.setItem(slot, null);
            }
        }
    }

    /** Sweep the player's inventory on join. */
    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        sweep(event.getPlayer());
    }

    // -------------------------------------------------------------------- API

    /** A fresh, ready-to-give copy of the tool {@code id}, or null when no
     *  such tool is configured. */
    public ItemStack createTool(String id, int uses) {
        ToolDef def = tool(id);
        return def == null ? null : items.create(def, uses);
    }

    public List<String> toolIds() {
        // A copy, so callers cannot change the registry.
        return new ArrayList<>(tools.keySet());
    }

    // -------------------------------------------------------------- internals

    ToolDef tool(String id) {
        return id == null ? null : tools.get(id.toLowerCase(Locale.ROOT));
    }

    List<ToolDef> tools() {
        return new ArrayList<>(tools.values());
    }

    ToolItems items() {
        return items;
    }

    ShardStore shardStore() {
        return shards;
    }

    Set<Material> blacklist() {
        // The live set is returned, not a copy; loadTools clears and refills it on reload.
        return blacklist;
    }

    /** The global backstop - no tool breaks more than this many blocks. */
    int globalCap() {
        // A configured value of zero or less still allows one block.
        return Math.max(1, config().getInt("settings.max-blocks-per-use", 256));
    }

    /** Whether the player may use tools here: world denylist, spectator/
     *  adventure mode, a creative block, missing permission. */
    boolean canUse(Player player, ToolDef def, boolean messageOnDenial) {
        // World, game mode and creative denials are silent; only a missing permission sends a
        // message when messageOnDenial is set.
        if (config().getStringList("settings.disabled-worlds").contains(player.getWorld().getName())) {
            return false;
        }
        GameMode mode = player.getGameMode();
        if (mode == GameMode.SPECTATOR || mode == GameMode.ADVENTURE) {
            return false;
        }
        if (mode == GameMode.CREATIVE
            && !config().getBoolean("settings.allow-creative", true)) {
            return false;
        }
        if (config().getBoolean("settings.require-permission", false)
            && !player.hasPermission("core.tools.use." + def.id())) {
            if (messageOnDenial) {
                msg(player, "no-permission-tool");
                fx(player, "error");
            }
            return false;
        }
        return true;
    }

    /** Play an effect at the player - config-driven, silent on typos. */
    void fx(Player player, String key) {
        // getLocation returns a fresh Location, so add() lifts the effect one block above the feet
        // without moving the player.
        fx(player.getLocation().add(0, 1, 0), player, key);
    }

    void fx(Location at, String key) {
        fx(at, null, key);
    }

    private void fx(Location at, Player only, String key) {
        ConfigurationSection node = config().getConfigurationSection("effects." + key);
        if (node == null) {
            return;
        }
        float volume = (float) node.getDouble("volume", 1.0);
        float pitch = (float) node.getDouble("pitch", 1.0);
        // Sounds go to the given player only when there is one; particles
        // spawn at the location.
        if (only != null) {
            Fx.sound(only, node.getString("sound"), volume, pitch);
        } else {
            Fx.sound(at, node.getString("sound"), volume, pitch);
        }
        Particle particle = Fx.particle(node.getString("particle"), null);
        if (particle != null) {
            // A configured count below 1 still spawns one particle.
            Fx.spawn(at, particle, Math.max(1, node.getInt("count", 10)),
                node.getDouble("spread", 0.5), node.getDouble("speed", 0.02));
        }
    }

    /** The lang key PLUS the error effect. */
    void error(org.bukkit.command.CommandSender to, String key, TagResolver... ph) {
        msg(to, key, ph);
        if (to instanceof Player player) {
            fx(player, "error");
        }
    }

    /** Register a permission (or update its default when it differs). */
    static void permission(String node, boolean trueDefault) {
        org.bukkit.plugin.PluginManager pm = Bukkit.getPluginManager();
        Permission existing = pm.getPermission(node);
        org.bukkit.permissions.PermissionDefault want = trueDefault
            ? org.bukkit.permissions.PermissionDefault.TRUE
            : org.bukkit.permissions.PermissionDefault.OP;
        // An existing node's default is overwritten, so a reload that flips
        // settings.require-permission takes effect for nodes registered earlier.
        if (existing == null) {
            pm.addPermission(new Permission(node, want));
        } else if (existing.getDefault() != want) {
            existing.setDefault(want);
        }
    }

    static List<String> players() {
        return com.norsaria.command.CoreCommand.players();
    }

    /** Expose {@code <shards>} through the Scoreboard module's registry when
     *  that module is loaded - reflection, so no compile dependency. */
    private void registerPlaceholder() {
        try {
            Class<?> registry = Class.forName(PLACEHOLDER_CLASS);
            Method register = registry.getMethod("register", String.class,
                Function.class);
            Function<Player, String> resolver = player ->
                com.norsaria.util.Format.number(shards.get(player.getUniqueId()));
            // register is static, so it is invoked with a null receiver. The resolver reads this
            // module's store on every call.
            register.invoke(null, "shards", resolver);
            placeholderRegistered = true;
        } catch (ClassNotFoundException | NoSuchMethodException expected) {
            // Registry not available - the shard commands still work.
        } catch (Exception e) {
            plugin.getLogger().warning("[tools] Could not register the <shards>"
                + " placeholder: " + e.getMessage());
        }
    }

    private void unregisterPlaceholder() {
        if (!placeholderRegistered) {
            return;
        }
        try {
            Class<?> registry = Class.forName(PLACEHOLDER_CLASS);
            registry.getMethod("unregister", String.class).invoke(null, "shards");
        } catch (Exception ignored) {
            // Best-effort.
        }
        // Reset even when unregister failed, so a later disable does not retry.
        placeholderRegistered = false;
    }

    /** A tool is not an ingredient - never let one anchor a recipe. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCraft(PrepareItemCraftEvent event) {
        for (ItemStack slot : event.getInventory().getMatrix()) {
            if (items.id(slot) != null) {
                // Runs at HIGH priority, so it clears a result that lower-priority listeners may
                // have set.
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    /** A tool is not fuel, whatever its material says. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(FurnaceBurnEvent event) {
        // The fuel stack is matched against this module's tools regardless of the burn time its
        // material would give.
        if (items.id(event.getFuel()) != null) {
            event.setCancelled(true);
        }
    }

    /** Give {@code amount} fresh tools of one type to {@code target}. */
    void giveTools(Player target, ToolDef def, int amount, int uses) {
        ItemStack first = null;
        // An amount of zero or less gives nothing. first then stays null, so no message or effect
        // follows.
        for (int i = 0; i < amount; i++) {
            ItemStack fresh = items.create(def, uses);
            if (first == null) {
                first = fresh;
            }
            ToolItems.give(target, fresh);
        }
        if (first != null) {
            // The message names the tool from the first copy and reports the requested amount.
            msg(target, "received", Text.ph("amount", amount),
                Text.ph("tool", Compat.itemName(first)));
            fx(target, "give");
        }
    }
}
