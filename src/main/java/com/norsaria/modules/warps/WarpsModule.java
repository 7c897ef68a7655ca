package com.norsaria.modules.warps;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Server warps: {@code /setwarp <name>} creates one, {@code /warp <name>} teleports and a bare
 * {@code /warp} opens the browser, where admins also edit warps. Warps live in
 * {@code data/warps.yml}; each has the node {@code core.warp.<key>}, open to everyone unless
 * taken away.
 */
public final class WarpsModule extends com.norsaria.module.Module implements Listener {

    static final String PERM = "core.warp";
    static final String PERM_ADMIN = "core.warp.admin";
    private static final String DEFAULT_PATTERN = "^[A-Za-z0-9_-]{1,16}$";

    private final Map<UUID, Inventory> openGuis = new HashMap<>();
    private WarpStorage storage;
    private WarpsMenu menu;
    private Pattern namePattern;

    public WarpsModule(NorsaRia plugin) {
        super(plugin, "warps");
    }

    @Override public String displayName() { return "Warps"; }
    @Override public String description() { return "Server warps with a browser and an editor"; }
    @Override public Material icon() { return Material.ENDER_PEARL; }

    @Override
    protected void onEnable() {
        try {
            // A malformed configured regex falls back to the default instead of failing the enable.
            namePattern = Pattern.compile(config().getString("name-pattern", DEFAULT_PATTERN));
        } catch (PatternSyntaxException e) {
            plugin.getLogger().warning("[warps] Invalid name-pattern, using the default.");
            namePattern = Pattern.compile(DEFAULT_PATTERN);
        }
        Market.permission(PERM, true);
        Market.permission(PERM_ADMIN, false);

        storage = new WarpStorage(dataFile("warps.yml"), plugin.getLogger());
        storage.load();
        menu = new WarpsMenu(this);
        listen(this);

        command("warp").permission(PERM).playerOnly()
                .description("Open the warps or teleport to one")
                .executor((s, label, args) -> warp((Player) s, args))
                .completer((s, args) -> args.length == 1 ? names((Player) s) : List.of())
                .register();
        command("setwarp").permission(PERM_ADMIN).playerOnly()
                .description("Create a warp at your location")
                .executor((s, label, args) -> setWarp((Player) s, label, args))
                .completer((s, args) -> List.of())
                .register();

        // Visit counts only mark the store dirty; they are written once a minute.
        timer(storage::saveIfDirty, 1200L, 1200L);
    }

    @Override
    protected void onDisable() {
        // A menu is closed only if it is still the player's top inventory.
        for (var entry : openGuis.entrySet()) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p != null && Compat.topInventory(p) == entry.getValue()) p.closeInventory();
        }
        openGuis.clear();
        if (storage != null) storage.saveIfDirty();
    }

    // --- commands -----------------------------------------------------------

    private void warp(Player player, String[] args) {
        if (args.length == 0) {
            menu.open(player, 0);
            sound(player, "open");
            return;
        }
        Warp warp = storage.get(args[0]);
        if (warp == null) {
            msg(player, "warp-not-found", Text.ph("warp", args[0]));
            sound(player, "error");
            return;
        }
        if (!canUse(player, warp)) {
            msg(player, "no-access", Text.ph("warp", warp.name()));
            sound(player, "error");
            return;
        }
        teleport(player, warp);
    }

    private void setWarp(Player player, String label, String[] args) {
        if (args.length == 0) {
            msg(player, "usage-setwarp", Text.ph("label", label));
            sound(player, "error");
            return;
        }
        String error = validateName(args[0], null);
        if (error != null) {
            msg(player, error, Text.ph("warp", args[0]));
            sound(player, "error");
            return;
        }
        Warp warp = new Warp(args[0], Locations.serialize(player.getLocation()), player.getName(),
                System.currentTimeMillis());
        storage.add(warp);
        msg(player, "warp-set", Text.ph("warp", warp.name()));
        sound(player, "success");
    }

    private List<String> names(Player player) {
        return storage.all().stream().filter(warp -> canUse(player, warp)).map(Warp::name).toList();
    }

    // --- used by the menu ---------------------------------------------------

    WarpStorage storage() {
        return storage;
    }

    /** Whether the warp is listed for the viewer; usable warps always are, locked ones unless {@code show-locked} is off. */
    boolean visible(Player viewer, Warp warp) {
        return config().getBoolean("show-locked", true) || canUse(viewer, warp);
    }

    /** Admins use every warp; others need the warp's node, which is granted by default. */
    boolean canUse(Player player, Warp warp) {
        // Registered on first use, so a warp renamed in the editor is open too.
        Market.permission(warp.permission(), true);
        return player.hasPermission(PERM_ADMIN) || player.hasPermission(warp.permission());
    }

    /** Teleports with the configured warm-up; an arrival counts as a visit. */
    void teleport(Player player, Warp warp) {
        Location destination = warp.location();
        if (destination == null) {
            msg(player, "world-missing", Text.ph("warp", warp.name()), Text.ph("world", warp.worldName()));
            sound(player, "error");
            return;
        }
        msg(player, "teleporting", Text.ph("warp", warp.name()));
        plugin.teleports().teleport(player, destination, config().getInt("teleport-warmup", -1), ok -> {
            if (!ok) return;
            warp.visits(warp.visits() + 1);
            storage.markDirty();
            if (player.isOnline()) {
                msg(player, "teleported", Text.ph("warp", warp.name()));
                sound(player, "teleport");
            }
        });
    }

    void sound(Player player, String key) {
        ConfigurationSection s = config().getConfigurationSection("sounds." + key);
        // A missing sound section means that event plays no sound.
        if (s == null) return;
        Fx.sound(player, s.getString("sound"), (float) s.getDouble("volume", 1.0),
                (float) s.getDouble("pitch", 1.0));
    }

    /** Registers the open inventory so we can close menus when the module unloads. */
    void trackGui(Player player) {
        Inventory top = Compat.topInventory(player);
        if (top.getHolder() instanceof Gui) openGuis.put(player.getUniqueId(), top);
    }

    /**
     * Checks a new name (or a rename of {@code renaming}). {@code null} = OK; otherwise the
     * message key: {@code invalid-name} or {@code already-exists}.
     */
    String validateName(String name, Warp renaming) {
        // '.' would split the key into nested paths in warps.yml, and "admin" would give the warp
        // the editor node core.warp.admin.
        if (name == null || !namePattern.matcher(name).matches() || name.contains(".")
                || name.toLowerCase(Locale.ROOT).equals("admin")) {
            return "invalid-name";
        }
        Warp existing = storage.get(name);
        return existing != null && existing != renaming ? "already-exists" : null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        openGuis.remove(event.getPlayer().getUniqueId());
    }
}
