/*
 * Wires the crates feature into the plugin. onEnable registers permissions, seeds example crates
 * into an empty config, loads the crate registry, block positions and key storage, then builds the
 * opening service, the displays, listeners, two display timers and the /crate command. onDisable
 * finishes running openings before it stops displays, saves block positions and clears key
 * storage. The remaining methods expose these services to package code and give other modules a
 * small public API to list crates, preview them and start an opening anchored at any location.
 */
package com.norsaria.modules.crates;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * Crates with keys, rarities, previews and GUI or in-world opening animations.
 *
 * <p>Key items are marked with a persistent-data tag.
 */
public final class CratesModule extends com.norsaria.module.Module {

    static final String PERM_USE = "core.crates.use";
    static final String PERM_MASS = "core.crates.massopen";
    static final String PERM_ADMIN = "core.crates.admin";

    private final CrateRegistry registry = new CrateRegistry();
    private CrateBlocks blocks;
    private KeyStorage keys;
    private CrateService service;
    private CrateDisplays displays;
    private NamespacedKey entityTag;

    public CratesModule(NorsaRia plugin) {
        super(plugin, "crates");
    }

    @Override public String displayName() { return "Crates"; }
    @Override public String description() { return "Crates with keys, rarities, GUI + in-world animations"; }
    @Override public Material icon() { return Material.ENDER_CHEST; }

    @Override
    protected void onEnable() {
        // Use and mass-open default to everyone; the admin node defaults to op and is also
        // inherited from core.admin.
        permission(PERM_USE, PermissionDefault.TRUE, false);
        permission(PERM_MASS, PermissionDefault.TRUE, false);
        permission(PERM_ADMIN, PermissionDefault.OP, true);

        // Tags entities the module spawns, such as the fireworks from CrateService.firework.
        entityTag = plugin.key("crates_entity");

        // Examples are written before the registry loads, so a fresh install has crates on its
        // first enable.
        installExamples();
        registry.load(config(), plugin.getLogger());

        blocks = new CrateBlocks(dataFile("crate-blocks.yml"), plugin.getLogger());
        blocks.load();
        keys = new KeyStorage(plugin);
        keys.init();

        // The service is built after key storage and blocks because openings spend keys through
        // keys().
        service = new CrateService(this);
        displays = new CrateDisplays(this);
        displays.start();

        listen(new CrateListener(this));
        listen(displays);
        timer(displays::particles, 2L, 2L);
        timer(displays::spin, 10L, 10L);

        CrateCommand crateCommand = new CrateCommand(this);
        command("crate").aliases("crates", "cr")
                .description("Crates, keys and previews")
                .executor(crateCommand::execute)
                .completer(crateCommand::complete)
                .register();
    }

    @Override
    protected void onDisable() {
        // The null checks cover an enable that stopped partway. Openings finish first so their
        // rewards are paid while displays and key storage are still running.
        if (service != null) service.finishAll();
        if (displays != null) { displays.stop(); displays.purge(); }
        if (blocks != null) blocks.save();
        if (keys != null) keys.clear();
    }

    private void installExamples() {
        // Runs only when no crates section exists, so a server's own crates are never overwritten.
        if (config().isConfigurationSection("crates")) return;
        InputStream in = plugin.getResource("modules/crates-examples.yml");
        if (in == null) return;
        YamlConfiguration examples = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        ConfigurationSection crates = examples.getConfigurationSection("crates");
        if (crates == null) return;
        // getValues(true) returns every nested path, but only leaf values are copied. Setting a
        // dotted path such as crates.x.rewards.y.chance creates the parent sections on its own.
        for (Map.Entry<String, Object> entry : crates.getValues(true).entrySet()) {
            if (!(entry.getValue() instanceof ConfigurationSection)) {
                config().set("crates." + entry.getKey(), entry.getValue());
            }
        }
        saveConfig();
        plugin.getLogger().info("[crates] Installed the example crates into modules/crates.yml.");
    }

    private static void permission(String node, PermissionDefault def, boolean admin) {
        // Skips nodes that are already registered, since the plugin manager rejects a duplicate
        // addPermission.
        if (Bukkit.getPluginManager().getPermission(node) != null) return;
        Permission perm = new Permission(node, def);
        Bukkit.getPluginManager().addPermission(perm);
        // Holders of core.admin inherit this node as granted.
        if (admin) perm.addParent("core.admin", true);
    }

    // ---------------------------------------------------------------- services

    CrateRegistry registry() { return registry; }

    void reloadCrates() {
        registry.load(config(), plugin.getLogger());
        // Displays refresh after the reload so they show the new crate definitions.
        if (displays != null) displays.refreshAll();
    }

    CrateBlocks blocks() { return blocks; }
    KeyStorage keys() { return keys; }
    CrateService service() { return service; }
    CrateDisplays displays() { return displays; }
    NamespacedKey entityTag() { return entityTag; }

    boolean isAdmin(CommandSender sender) {
        return sender.hasPermission(PERM_ADMIN) || sender.hasPermission("core.admin");
    }

    /** An anchor for a crate block, sized from the world-animation.block config. */
    CrateService.Anchor anchorFor(BlockKey key) {
        // The anchor's callbacks hide the crate's display at this block while a world animation
        // runs and show it again when the animation ends.
        ConfigurationSection section = config().getConfigurationSection("world-animation.block");
        Location base = key.center();
        return new CrateService.Anchor(base, key.block(), key,
                section.getDouble("radius", 1.6),
                section.getDouble("start-height", 0.9),
                section.getDouble("end-height", 2.3),
                section.getDouble("reveal-height", 1.7),
                () -> displays.hide(key),
                () -> displays.show(key));
    }

    // ----------------------------------------------------------- public API
    // The foundation other modules (like npcs) consume without touching internals.

    public List<String> crateIds() { return registry.ids(); }

    public boolean hasCrate(String id) { return registry.get(id) != null; }

    /** Opens a player's own preview for the given crate id. */
    public boolean preview(Player player, String crateId) {
        Crate crate = registry.get(crateId);
        if (crate == null) return false;
        new PreviewMenu(this, player, crate).open();
        return true;
    }

    /**
     * Runs the full crate-open flow for an external caller (an NPC, a quest, a shop).
     * Honours keys, permissions, concurrency and the chosen animation — the only difference
     * from a block entry is where the animation stands.
     *
     * @param npcFeet world location the caller treats as the crate anchor (usually NPC feet)
     * @param onStart run when the world animation starts
     * @param onEnd   run when the world animation winds down
     * @return whether the open actually started
     */
    public boolean openFromNpc(Player player, String crateId, Location npcFeet,
                               Runnable onStart, Runnable onEnd) {
        Crate crate = registry.get(crateId);
        if (crate == null) {
            msg(player, "unknown-crate", Text.ph("crate", crateId));
            return false;
        }
        // Checked here because callers bypass the command and block paths. CrateService.canStart
        // adds the crate's own permission and the other checks.
        if (!player.hasPermission(PERM_USE)) {
            msg(player, "no-permission");
            return false;
        }
        // A null anchor (no location, no world, or NPC scenes disabled) makes CrateService.start
        // switch world animations to their 2D fallback.
        CrateService.Anchor anchor = null;
        if (npcFeet != null && npcFeet.getWorld() != null
                && config().getBoolean("world-animation.npc.enabled", true)) {
            ConfigurationSection section = config().getConfigurationSection("world-animation.npc");
            // The location is cloned so the caller cannot move the scene later.
            // BlockKey.of(npcFeet) becomes the busy key, so a second opening at the same spot is
            // refused while the first runs.
            anchor = new CrateService.Anchor(npcFeet.clone(), null, BlockKey.of(npcFeet),
                    section.getDouble("radius", 1.3),
                    section.getDouble("start-height", 0.6),
                    section.getDouble("end-height", 2.1),
                    section.getDouble("reveal-height", 2.75),
                    onStart, onEnd);
        }
        // npcFeet is also the knockback origin, so a player without a key is pushed away from that
        // point.
        return service.openWithKey(player, crate, anchor, npcFeet);
    }
}
