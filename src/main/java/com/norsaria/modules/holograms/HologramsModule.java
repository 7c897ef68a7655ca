/*
 * Wires the holograms module together. On enable it registers the admin permission, builds
 * storage, then leaderboards, then the renderer, and purges stray displays before spawning. It
 * then schedules the tick, heal and leaderboard refresh timers and registers the holo command. On
 * disable it despawns and purges the entities, clears leaderboards and saves holograms last. The
 * package-private accessors give the other classes of the package these shared instances.
 */
package com.norsaria.modules.holograms;

import com.norsaria.NorsaRia;
import com.norsaria.modules.scoreboard.Placeholders;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * Text, item, block and player-head holograms built from Display entities, with animations,
 * live player leaderboards and admin commands.
 */
public final class HologramsModule extends com.norsaria.module.Module {

    static final String PERM_ADMIN = "core.holograms.admin";

    private HologramStorage storage;
    private HologramRenderer renderer;
    private Leaderboards leaderboards;
    private HologramCommand handler;
    private NamespacedKey entityTag;

    public HologramsModule(NorsaRia plugin) {
        super(plugin, "holograms");
    }

    @Override
    public String displayName() {
        return "Holograms";
    }

    @Override
    public String description() {
        return "Text, item and animated holograms plus live leaderboards";
    }

    @Override
    public Material icon() {
        return Material.NAME_TAG;
    }

    @Override
    protected void onEnable() {
        // Bukkit's addPermission throws if the permission already exists, so it is only added when
        // absent.
        if (Bukkit.getPluginManager().getPermission(PERM_ADMIN) == null) {
            Permission permission = new Permission(PERM_ADMIN, PermissionDefault.OP);
            Bukkit.getPluginManager().addPermission(permission);
            permission.addParent("core.admin", true);
        }
        Placeholders.resetPapi();

        // The tag key must exist before the renderer purges or spawns, since tagging and isTagged
        // both read it.
        entityTag = plugin.key("holograms_entity");
        storage = new HologramStorage(dataFile("holograms.yml"), plugin.getLogger());
        storage.load();
        leaderboards = new Leaderboards(this);
        renderer = new HologramRenderer(this);
        // Settings are loaded before spawnAll so the first render uses the configured formats.
        renderer.reloadSettings();

        renderer.purge(); // clear orphans from any previous run / reload
        renderer.spawnAll();

        listen(new HologramListener(this));

        // The interval is clamped to 1 to 20 ticks, default 2. It is both the timer period and the
        // value passed to tick, so the renderer's counter matches elapsed ticks.
        int interval = Math.max(1, Math.min(20, config().getInt("tick-interval", 2)));
        timer(() -> renderer.tick(interval), interval, interval);
        timer(renderer::heal, 40L, 40L);
        // Minutes to ticks: 20 ticks per second times 60, so 5 minutes becomes 6000 ticks.
        long refresh = leaderboards.refreshMinutes() * 1200L;
        timer(leaderboards::refreshAll, 60L, refresh);

        handler = new HologramCommand(this);
        command("holo")
                .aliases("hologram", "holograms")
                .permission(PERM_ADMIN)
                .description("Manage holograms")
                .executor(handler::execute)
                .completer(handler::complete)
                .register();
    }

    @Override
    protected void onDisable() {
        // The null checks let onDisable run after an enable that failed partway.
        if (renderer != null) {
            renderer.despawnAll();
            renderer.purge(); // belt and braces: nothing tagged survives a shutdown
        }
        if (leaderboards != null) leaderboards.clear();
        if (storage != null) storage.save();
    }

    HologramStorage storage() {
        return storage;
    }

    HologramRenderer renderer() {
        return renderer;
    }

    Leaderboards leaderboards() {
        return leaderboards;
    }

    NamespacedKey entityTag() {
        return entityTag;
    }
}
