/*
 * Provides kits: it loads kit definitions from the config and from a separate data file, and it
 * records when each player last claimed each kit. That record is held in memory per UUID and
 * mirrored in the kits_usage database table. claim() is the one path that runs the checks, charges
 * money, records usage and hands out items; the menu and the public give methods call it. onEnable
 * creates the table, loads the kits, builds the menu, loads usage for players already online, and
 * registers the listener, the command and a one-second menu refresh. Usage maps are loaded at
 * pre-login and dropped at quit.
 */
package com.norsaria.modules.kits;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.module.Module;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class KitsModule extends Module implements Listener {

    /**
     * Holders of this permission pass the per-kit permission check, but not the cooldown, one-time
     * or money checks.
     */
    static final String ADMIN = "core.kits.admin";

    public enum Result { OK, UNKNOWN, LOCKED, COOLDOWN, CLAIMED, NO_MONEY, NO_SPACE }

    /**
     * Keyed by lower-cased id. Insertion order is config kits first, then data-file kits, and that
     * order drives auto-placement in the menu.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();
    /**
     * Maps player UUID to kit id to the epoch millis of the last claim. It is concurrent because
     * pre-login loads run on an async thread.
     */
    private final Map<UUID, Map<String, Long>> usage = new ConcurrentHashMap<>();
    /**
     * UUIDs that passed pre-login but have not joined yet.
     */
    private final Set<UUID> loggingIn = ConcurrentHashMap.newKeySet();

    private File dataFile;
    private KitsMenu menu;

    public KitsModule(NorsaRia plugin) {
        super(plugin, "kits");
    }

    @Override public String displayName() { return "Kits"; }
    @Override public String description() { return "Kits with cooldowns, GUI, previews and in-game creation"; }
    @Override public Material icon() { return Material.CHEST_MINECART; }

    @Override
    protected void onEnable() {
        // The composite primary key gives one row per player and kit, which INSERT OR REPLACE in
        // claim overwrites.
        plugin.database().createTable("CREATE TABLE IF NOT EXISTS kits_usage (uuid TEXT, kit TEXT, last_used INTEGER, PRIMARY KEY (uuid, kit))");
        dataFile = dataFile("kits.yml");
        loadKits();
        menu = new KitsMenu(this);
        // Players already online never pass through pre-login, so their usage is loaded here.
        for (Player player : Bukkit.getOnlinePlayers()) loadUsage(player.getUniqueId());
        listen(this);

        KitCommand handler = new KitCommand(this, menu);
        command("kit").aliases("kits").permission("core.kits").description("Claim kits")
            .executor(handler::execute).completer(handler::complete).register();

        // A 20-tick delay and period, which is one second at 20 ticks per second.
        timer(menu::tick, 20L, 20L);
    }

    @Override
    protected void onDisable() {
        menu.closeAll();
        usage.clear();
    }

    // --- Kit registry ---

    private void loadKits() {
        // Cleared first so that a reload drops kits removed from either source. Kits with enabled
        // set to false are skipped entirely.
        kits.clear();
        ConfigurationSection section = config().getConfigurationSection("kits");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection kit = section.getConfigurationSection(id);
                if (kit == null || !kit.getBoolean("enabled", true)) continue;
                kits.put(id.toLowerCase(Locale.ROOT), Kit.fromConfig(id, kit, plugin.getLogger()));
            }
        }
        // Kits created in-game never override config kits with the same id
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection created = data.getConfigurationSection("kits");
        if (created != null) {
            for (String id : created.getKeys(false)) {
                ConfigurationSection kit = created.getConfigurationSection(id);
                // Ids are compared lower-cased, so "Starter" in the data file is skipped when the
                // config already defines "starter".
                if (kit == null || kits.containsKey(id.toLowerCase(Locale.ROOT))) continue;
                kits.put(id.toLowerCase(Locale.ROOT), Kit.fromData(id, kit, plugin.getLogger()));
            }
        }
    }

    void saveDataKits() {
        // Rebuilds the whole data file from the in-memory DATA-source kits. Config kits are never
        // written here.
        YamlConfiguration data = new YamlConfiguration();
        data.options().setHeader(List.of(
            "Kits created in-game with /kit create. Items are stored serialized.",
            "Edit settings with /kit set <kit> <setting> <value>."));
        for (Kit kit : kits.values()) {
            if (kit.source == Kit.Source.DATA) kit.writeData(data.createSection("kits." + kit.id));
        }
        try {
            data.save(dataFile);
        } catch (IOException e) {
            // A failed save is only logged, and the in-memory registry keeps its changes.
            plugin.getLogger().log(Level.WARNING, "Could not save data/kits.yml", e);
        }
    }

    void saveKit(Kit kit) {
        if (kit.source == Kit.Source.DATA) {
            saveDataKits();
            return;
        }
        // Config-sourced kits write their settings into their own config section, which is created
        // if it is missing.
        ConfigurationSection section = config().getConfigurationSection("kits." + kit.id);
        if (section == null) section = config().createSection("kits." + kit.id);
        kit.writeSettings(section);
        saveConfig();
    }

    public Kit kit(String id) {
        // The lookup is case-insensitive, and a null id returns null.
        return id == null ? null : kits.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Kit> kits() {
        // Returns a copy so callers cannot change the registry.
        return new ArrayList<>(kits.values());
    }

    void addKit(Kit kit) {
        // The key is kit.id as given, while kit() lower-cases its argument, so the id must already
        // be lower-case to be found. validId accepts only lower-case ids.
        kits.put(kit.id, kit);
        saveDataKits();
    }

    boolean deleteKit(Kit kit) {
        // Only DATA kits can be deleted, and a config kit returns false. Deleting also clears that
        // kit's usage for every player, in the database and in memory.
        if (kit.source != Kit.Source.DATA) return false;
        kits.remove(kit.id);
        saveDataKits();
        plugin.database().update("DELETE FROM kits_usage WHERE kit = ?", kit.id);
        usage.values().forEach(map -> map.remove(kit.id));
        return true;
    }

    // --- Cooldowns ---

    private void loadUsage(UUID uuid) {
        // A fresh map replaces any earlier one for this UUID. The query callback stores one entry
        // per row and returns null because no result is needed.
        Map<String, Long> map = new ConcurrentHashMap<>();
        plugin.database().query("SELECT kit, last_used FROM kits_usage WHERE uuid = ?",
            rs -> { map.put(rs.getString(1), rs.getLong(2)); return null; }, uuid.toString());
        usage.put(uuid, map);
    }

    private Map<String, Long> usage(UUID uuid) {
        // Unknown players get an empty map, so the checks still work before any usage has loaded.
        return usage.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>());
    }

    public long remaining(Player player, Kit kit) {
        Long last = usage(player.getUniqueId()).get(kit.id);
        if (last == null || kit.cooldown <= 0) return 0;
        // Seconds left, rounded up
        long left = (last + kit.cooldown * 1000L - System.currentTimeMillis() + 999) / 1000;
        return Math.max(0, left);
    }

    public boolean claimedOnce(Player player, Kit kit) {
        // For one-time kits, any recorded claim counts, however old it is.
        return usage(player.getUniqueId()).containsKey(kit.id);
    }

    void resetUsage(UUID uuid, String kitId) {
        Map<String, Long> map = usage.get(uuid);
        // A null kitId resets every kit for the player. The memory map is changed only if it is
        // loaded, but the database rows are always deleted.
        if (kitId == null) {
            if (map != null) map.clear();
            plugin.database().update("DELETE FROM kits_usage WHERE uuid = ?", uuid.toString());
        } else {
            if (map != null) map.remove(kitId);
            plugin.database().update("DELETE FROM kits_usage WHERE uuid = ? AND kit = ?", uuid.toString(), kitId);
        }
    }

    // --- Claiming ---

    public Result check(Player player, Kit kit) {
        // The checks run in the order permission, one-time, cooldown (which the bypass permission
        // skips), then money. The first check that fails decides the reported result.
        if (!kit.permission.isEmpty() && !player.hasPermission(kit.permission) && !player.hasPermission(ADMIN)) {
            return Result.LOCKED;
        }
        if (kit.oneTime && claimedOnce(player, kit)) return Result.CLAIMED;
        if (remaining(player, kit) > 0 && !player.hasPermission("core.kits.bypass-cooldown")) {
            return Result.COOLDOWN;
        }
        // Only checks the balance here. The withdrawal happens in claim.
        if (kit.cost > 0 && !plugin.economy().has(player.getUniqueId(), kit.cost)) return Result.NO_MONEY;
        return Result.OK;
    }

    public boolean giveKit(Player player, String kitId, boolean force) {
        Kit kit = kit(kitId);
        if (kit == null) return false;
        // A forced give skips every check, takes no money and records no usage.
        return claim(player, kit, force, !force) == Result.OK;
    }

    public String firstJoinKit() {
        return config().getString("first-join-kit", "");
    }

    public boolean giveFirstJoinKit(Player player) {
        String id = firstJoinKit();
        // The first-join kit is always forced. An empty or unknown id returns false without giving
        // anything.
        return id != null && !id.isEmpty() && kit(id) != null && giveKit(player, id, true);
    }

    Result claim(Player player, Kit kit, boolean force, boolean countUsage) {
        // Whenever force is false, usage is recorded, whatever countUsage says. countUsage only
        // decides whether a failure is messaged and whether a success gets feedback.
        if (!force) {
            Result result = check(player, kit);
            if (result != Result.OK) {
                if (countUsage) fail(player, kit, result);
                return result;
            }
            // Compares empty storage slots with the number of kit entries: 5 items need 5 free
            // slots. This runs before the withdrawal, so a refusal for lack of space never charges
            // the player.
            if (config().getBoolean("require-space", false) && freeSlots(player) < kit.items.size()) {
                if (countUsage) fail(player, kit, Result.NO_SPACE);
                return Result.NO_SPACE;
            }
            if (kit.cost > 0 && !plugin.economy().withdraw(player.getUniqueId(), kit.cost)) {
                if (countUsage) fail(player, kit, Result.NO_MONEY);
                return Result.NO_MONEY;
            }
            // The same timestamp goes to memory and to the database so the two agree.
            long now = System.currentTimeMillis();
            usage(player.getUniqueId()).put(kit.id, now);
            plugin.database().update("INSERT OR REPLACE INTO kits_usage (uuid, kit, last_used) VALUES (?, ?, ?)",
                player.getUniqueId().toString(), kit.id, now);
        }
        give(player, kit);
        // A claim that is neither forced nor counted gives the items silently.
        if (countUsage || force) {
            msg(player, "claimed", Text.phParsed("kit", kit.displayName),
                Text.ph("cost", kit.cost > 0 ? plugin.economy().format(kit.cost) : raw("free")));
            Fx.sound(player, config().getString("sounds.claim", "entity.player.levelup"), 0.8f, 1.4f);
            Fx.sound(player, config().getString("sounds.claim-extra", "item.armor.equip_diamond"), 0.8f, 1.0f);
            // The particle burst is placed one block above the player's feet.
            Fx.burst(player.getLocation().add(0, 1, 0),
                Fx.particle(config().getString("particle", "HAPPY_VILLAGER"), Particle.HAPPY_VILLAGER),
                config().getInt("particle-count", 25), 0.2);
        }
        return Result.OK;
    }

    void fail(Player player, Kit kit, Result result) {
        // Each result sends its own message, and results without a case fall back to the
        // unknown-kit message. The error sound plays in every case.
        switch (result) {
            case LOCKED -> msg(player, "locked", Text.phParsed("kit", kit.displayName));
            case COOLDOWN -> msg(player, "cooldown", Text.phParsed("kit", kit.displayName),
                Text.ph("time", Format.time(remaining(player, kit))));
            case CLAIMED -> msg(player, "already-claimed", Text.phParsed("kit", kit.displayName));
            case NO_MONEY -> msg(player, "no-money", Text.phParsed("kit", kit.displayName),
                Text.ph("cost", plugin.economy().format(kit.cost)));
            case NO_SPACE -> msg(player, "no-space", Text.ph("slots", kit.items.size()));
            default -> msg(player, "unknown-kit", Text.ph("kit", kit.id));
        }
        Fx.sound(player, config().getString("sounds.error", "entity.villager.no"), 1.0f, 1.0f);
    }

    private void give(Player player, Kit kit) {
        PlayerInventory inventory = player.getInventory();
        // auto-equip-armor defaults to true.
        boolean equip = config().getBoolean("auto-equip-armor", true);
        List<ItemStack> leftovers = new ArrayList<>();
        for (ItemStack item : kit.items()) {
            if (item == null || item.getType().isAir()) continue;
            if (equip && equipIfEmpty(inventory, item)) continue;
            // addItem returns the stacks that did not fit. They are dropped at the player's feet,
            // and the message reports the number of stacks, not the number of items.
            HashMap<Integer, ItemStack> rest = inventory.addItem(item);
            leftovers.addAll(rest.values());
        }
        if (!leftovers.isEmpty()) {
            for (ItemStack item : leftovers) player.getWorld().dropItemNaturally(player.getLocation(), item);
            msg(player, "dropped", Text.ph("amount", leftovers.size()));
        }
    }

    private static boolean equipIfEmpty(PlayerInventory inventory, ItemStack item) {
        // The target slot comes from the material. Armor goes only into an empty matching slot and
        // the off hand takes only shields. Everything else, and anything whose slot is occupied,
        // returns false and goes into the normal inventory.
        EquipmentSlot slot = item.getType().getEquipmentSlot();
        ItemStack current;
        switch (slot) {
            case HEAD -> current = inventory.getHelmet();
            case CHEST -> current = inventory.getChestplate();
            case LEGS -> current = inventory.getLeggings();
            case FEET -> current = inventory.getBoots();
            case OFF_HAND -> {
                // Only shields go to the off hand
                if (item.getType() != Material.SHIELD) return false;
                current = inventory.getItemInOffHand();
            }
            default -> {
                return false;
            }
        }
        if (current != null && !current.getType().isAir()) return false;
        inventory.setItem(slot, item);
        return true;
    }

    private static int freeSlots(Player player) {
        int free = 0;
        // Storage contents exclude the armor and off-hand slots, so only the main inventory counts
        // as free space.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir()) free++;
        }
        return free;
    }

    static boolean validId(String id) {
        // Accepts 1 to 24 characters from lower-case letters, digits, underscore and hyphen.
        return id.matches("[a-z0-9_-]{1,24}");
    }

    static List<String> players() {
        return CoreCommand.players();
    }

    // --- Listeners ---

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // MONITOR runs after the other handlers have decided the login, so usage is loaded only
        // for logins still allowed. The event is async, which is why the usage maps are
        // concurrent.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        loggingIn.add(event.getUniqueId());
        loadUsage(event.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The join has completed, so the UUID no longer needs to be marked as logging in.
        loggingIn.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // While the UUID is marked as logging in, its usage is kept. A quit handled between a new
        // pre-login and its join therefore does not discard the map that pre-login just loaded.
        if (!loggingIn.contains(uuid)) usage.remove(uuid);
    }

    void sendUsage(CommandSender sender, String key, String label) {
        // Sends the message under the given key, with the command label filled into its label
        // placeholder.
        msg(sender, key, Text.ph("label", label));
    }
}
