/*
 * Wires the NPC feature into the module lifecycle. On enable it registers the admin permission if
 * absent, loads stored NPCs, builds the manager and action handler, purges leftover tagged
 * entities, spawns every stored NPC, then starts the tick and heal timers, the listener and the
 * command. On disable it despawns, purges and saves. The package accessors return null until
 * onEnable has assigned them.
 */
package com.norsaria.modules.npcs;

import com.norsaria.NorsaRia;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * NPCs: persisted entities with skins, equipment, holograms, look-close, particle effects,
 * animations and click actions.
 */
public final class NpcModule extends com.norsaria.module.Module {

    /** Permission for managing NPCs. */
    static final String PERM_ADMIN = "core.npc.admin";

    private NpcStorage storage;
    private NpcManager manager;
    private NpcActions actions;
    private NamespacedKey entityTag;

    public NpcModule(NorsaRia plugin) {
        super(plugin, "npcs");
    }

    @Override
    public String displayName() {
        return "NPCs";
    }

    @Override
    public String description() {
        return "Player NPCs with skins, holograms, effects and click actions";
    }

    @Override
    public Material icon() {
        return Material.PLAYER_HEAD;
    }

    @Override
    protected void onEnable() {
        // Registering only when absent avoids adding the permission twice; the parent entry lets
        // holders of core.admin inherit it.
        if (Bukkit.getPluginManager().getPermission(PERM_ADMIN) == null) {
            Permission permission = new Permission(PERM_ADMIN, PermissionDefault.OP);
            Bukkit.getPluginManager().addPermission(permission);
            permission.addParent("core.admin", true);
        }
        entityTag = plugin.key("npcs_entity");
        storage = new NpcStorage(dataFile("npcs.yml"), plugin.getLogger());
        storage.load();
        manager = new NpcManager(this);
        actions = new NpcActions(this);

        // Must precede spawnAll: nothing is tracked yet, so every tagged entity found here is a
        // leftover and is removed.
        manager.purge(); // leftovers from an unclean shutdown
        manager.spawnAll();

        listen(new NpcListener(this));
        // Clamped to 1–10 ticks, e.g. 0 becomes 1 and 25 becomes 10; tick receives the same value
        // so animation clocks advance by elapsed ticks.
        int interval = Math.max(1, Math.min(10, config().getInt("tick-interval", 2)));
        timer(() -> manager.tick(interval), interval, interval);
        timer(manager::heal, 40L, 40L); // re-spawn NPCs in loaded chunks

        NpcCommand handler = new NpcCommand(this);
        command("npc").aliases("npcs").permission(PERM_ADMIN).description("Manage NPCs")
                .executor(handler::execute).completer(handler::complete).register();
    }

    @Override
    protected void onDisable() {
        // Null checks cover a disable after onEnable failed before these fields were set.
        if (manager != null) {
            manager.despawnAll();
            manager.purge(); // should find nothing now; defense for a failed despawnAll
        }
        if (storage != null) {
            storage.save();
        }
    }

    NpcStorage storage() {
        return storage;
    }

    NpcManager manager() {
        return manager;
    }

    NpcActions actions() {
        return actions;
    }

    /** PDC key marking every entity this module creates (mobs and holograms alike). */
    NamespacedKey entityTag() {
        return entityTag;
    }
}
