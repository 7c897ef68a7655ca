package com.norsaria.modules.pwarps;

import com.norsaria.compat.Compat;
import com.norsaria.modules.regions.RegionsModule;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The two gates a warp has to clear - the safety validation of a warp's
 * location, and the protection check of a build action at that location
 * (regions and claims). Each protection layer is individually configurable.
 */
final class PwarpSafety {

    private final PlayerWarpsModule module;
    /**
     * Filled only in the constructor from safety.unsafe-blocks; lava is dangerous even when it is
     * not listed.
     */
    private final Set<Material> unsafe = EnumSet.noneOf(Material.class);

    PwarpSafety(PlayerWarpsModule module) {
        this.module = module;
        for (String name : module.config().getStringList("safety.unsafe-blocks")) {
            Material material = Material.matchMaterial(name);
            if (material != null) unsafe.add(material);
            else if (!Compat.newerContent(name)) // quietly skip names newer than this server runs
                module.plugin().getLogger().warning("[pwarps] Unknown block in safety.unsafe-blocks: " + name);
        }
    }

    private ConfigurationSection cfg() {
        return module.config().getConfigurationSection("safety");
    }

    // ---- location safety (creation) ----------------------------------------------

    /**
     * @return a message KEY describing why the location is unsafe, or
     *     {@code null} when it is safe.
     */
    String checkSafe(Location location) {
        World world = location.getWorld();
        // A missing world is rejected before the enabled switch, so it fails even with safety
        // turned off.
        if (world == null) return "unsafe-location";
        ConfigurationSection cfg = cfg();
        // A missing "safety" section or enabled=false lets every location pass.
        if (cfg == null || !cfg.getBoolean("enabled", true)) return null;

        for (String disabled : cfg.getStringList("disabled-worlds")) {
            if (disabled.equalsIgnoreCase(world.getName())) return "world-disabled";
        }

        int y = location.getBlockY();
        // With a minimum height of -64 and the default margin of 1, any y at or below -63 is
        // rejected. Any y at or above the maximum height is also rejected.
        if (y <= world.getMinHeight() + cfg.getInt("min-height-above-bottom", 1)
                || y >= world.getMaxHeight()) {
            return "unsafe-void";
        }

        Block feet = location.getBlock();
        Block head = feet.getRelative(0, 1, 0);
        Block below = feet.getRelative(0, -1, 0);

        // Danger is checked before suffocation, so lava inside the hitbox reports "unsafe-lava".
        if (isDanger(feet) || isDanger(head) || isDanger(below)) return "unsafe-lava";
        if (cfg.getBoolean("check-suffocation", true) && (!feet.isPassable() || !head.isPassable())) {
            return "unsafe-location"; // a block in the player's hitbox suffocates them on arrival
        }
        if (cfg.getBoolean("check-void", true) && !hasGround(feet, world)) {
            return "unsafe-void";
        }
        return null;
    }

    private boolean isDanger(Block block) {
        return block.getType() == Material.LAVA || unsafe.contains(block.getType());
    }

    /** Looks down for water or the first solid block, which must not be dangerous. */
    private boolean hasGround(Block feet, World world) {
        int max = cfg().getInt("max-fall-distance", -1);
        // The default of -1 scans down to the world bottom. For example, feet at y=70 with a limit
        // of 10 scan y=69 down to y=60.
        int bottom = max < 0 ? world.getMinHeight() : Math.max(world.getMinHeight(), feet.getY() - max);
        for (int y = feet.getY() - 1; y >= bottom; y--) {
            Block block = world.getBlockAt(feet.getX(), y, feet.getZ());
            // Water catches a fall, so it counts as ground even though it is passable.
            if (block.getType() == Material.WATER) return true;
            if (!block.isPassable()) return !isDanger(block);
        }
        return false; // ran past the fall limit or the world bottom: it is a void
    }

    // ---- build protection (every creation-like action) -------------------------------

    /**
     * @return a message KEY describing why {@code player} may not build at the
     *     location, or {@code null} when allowed.
     */
    String checkProtection(Player player, Location location) {
        // Admins and bypass holders skip both the region and the claim layer.
        if (player.hasPermission("core.pwarps.admin")
                || player.hasPermission("core.pwarps.bypass.protection")) return null;
        ConfigurationSection cfg = module.config().getConfigurationSection("protection");
        if (cfg == null) return null;

        if (cfg.getBoolean("regions.enabled", true)) {
            RegionsModule regions = module.plugin().modules().get(RegionsModule.class);
            if (regions != null && regions.isEnabled()
                    && !regions.isAllowed(location, cfg.getString("regions.flag", "block-place"), player)) {
                return "protected-region";
            }
        }
        if (cfg.getBoolean("claims.enabled", true)
                && !claimAllows(player, location, cfg.getString("claims.flag", "build"))) {
            return "protected-claim";
        }
        return null;
    }

    /**
     * Asks the Claims module - reflectively - with whichever of its three
     * predicate signatures it carries. Fails open when none can be used.
     */
    private boolean claimAllows(Player player, Location location, String flag) {
        // The Claims module is found by name and called reflectively, so only its method
        // signatures matter. The signatures are tried in the order below, and the first one
        // present decides.
        com.norsaria.module.Module claims = module.plugin().modules().get("claims");
        if (claims == null || !claims.isEnabled()) return true; // Claims not installed or disabled

        try {
            // 1) isAllowed(Location, String flag, Player) - flag-aware.
            Method method = find(claims.getClass(), "isAllowed", Location.class, String.class, Player.class);
            if (method != null) {
                return (Boolean) method.invoke(claims, location, flag.toLowerCase(Locale.ROOT), player);
            }
            // 2) canBuild(Player, Location) - build-rights predicate.
            method = find(claims.getClass(), "canBuild", Player.class, Location.class);
            if (method != null) return (Boolean) method.invoke(claims, player, location);
            // 3) canBuild(Location, Player) - same, reversed order.
            method = find(claims.getClass(), "canBuild", Location.class, Player.class);
            if (method != null) return (Boolean) method.invoke(claims, location, player);
            return true;
        } catch (ReflectiveOperationException | ClassCastException e) {
            module.plugin().getLogger().fine("[pwarps] Claims check failed: " + e.getMessage());
            return true;
        }
    }

    /**
     * This only sees public methods, inherited ones included. A method whose return type is not
     * boolean is treated as absent, so the next signature is tried.
     */
    private static Method find(Class<?> type, String name, Class<?>... params) {
        try {
            Method method = type.getMethod(name, params);
            Class<?> ret = method.getReturnType();
            return (ret == boolean.class || ret == Boolean.class) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
