package com.norsaria.modules.duels;

import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Bed;

/**
 * A duel arena's configuration.
 *
 * <p>Locations are stored as raw strings and parsed on each use. An arena can
 * only run one match at a time.</p>
 */
final class Arena {

    private final String name;

    private String spawn1;
    private String spawn2;
    private String spectate;

    private final String[] region = new String[2];
    private final String[][] goals = new String[2][2];
    private final String[][] gates = new String[2][2];

    private final String[] beds = new String[2];

    private Double voidY;

    private final Set<DuelMode> modes = EnumSet.noneOf(DuelMode.class);
    private final Set<String> kits = new LinkedHashSet<>();
    private boolean enabled = true;

    /**
     * Transient, so Java serialization never carries the reservation.
     */
    private transient boolean inUse;

    Arena(String name) {
        this.name = name;
    }

    String name() {
        return name;
    }

    String spawn1Raw() {
        return spawn1;
    }

    String spawn2Raw() {
        return spawn2;
    }

    String spectateRaw() {
        return spectate;
    }

    void spawn1(String raw) {
        this.spawn1 = raw;
    }

    void spawn2(String raw) {
        this.spawn2 = raw;
    }

    void spectate(String raw) {
        this.spectate = raw;
    }

    Location spawn(int index) {
        // Any index other than 1 selects spawn 2.
        return Locations.parse(index == 1 ? spawn1 : spawn2);
    }

    /**
     * The saved spectate point; otherwise two blocks above the spawn midpoint,
     * or spawn 1 when the spawns are not in the same world.
     */
    Location spectatePoint() {
        Location point = Locations.parse(spectate);
        if (point != null) {
            return point;
        }
        Location a = spawn(1);
        Location b = spawn(2);
        if (a != null && b != null && a.getWorld() == b.getWorld()) {
            // Location.add(Location) throws when the worlds differ, hence the world check first;
            // clone keeps spawn 1 untouched. Spawns at y 64 and 70 give a midpoint of y 67 and a
            // spectate point at y 69.
            return a.clone().add(b).multiply(0.5).add(0, 2.0, 0);
        }
        // May be null when spawn 1 is unset.
        return a;
    }

    String regionRaw(int pos) {
        // Positions and sides are 1-based; 0 or 3 throws ArrayIndexOutOfBoundsException.
        return region[pos - 1];
    }

    void region(int pos, String raw) {
        region[pos - 1] = raw;
    }

    String goalRaw(int side, int pos) {
        return goals[side - 1][pos - 1];
    }

    void goal(int side, int pos, String raw) {
        goals[side - 1][pos - 1] = raw;
    }

    String gateRaw(int side, int pos) {
        return gates[side - 1][pos - 1];
    }

    void gate(int side, int pos, String raw) {
        gates[side - 1][pos - 1] = raw;
    }

    String bedRaw(int side) {
        return beds[side - 1];
    }

    void bed(int side, String raw) {
        beds[side - 1] = raw;
    }

    Cuboid region() {
        return Cuboid.of(Locations.parse(region[0]), Locations.parse(region[1]));
    }

    Cuboid goal(int side) {
        return Cuboid.of(Locations.parse(goals[side - 1][0]), Locations.parse(goals[side - 1][1]));
    }

    Cuboid gate(int side) {
        return Cuboid.of(Locations.parse(gates[side - 1][0]), Locations.parse(gates[side - 1][1]));
    }

    /**
     * The exact saved foot block location for a bed side.
     */
    Location bedLocation(int side) {
        return Locations.parse(beds[side - 1]);
    }

    /**
     * Whether the saved foot block still contains any bed block.
     */
    boolean bedAlive(int side) {
        Location at = bedLocation(side);
        // Only the saved foot block is checked, so breaking just the head half still counts as
        // alive.
        return at != null && Tag.BEDS.isTagged(at.getBlock().getType());
    }

    /**
     * Resolves a bed block to side 1/2 by comparing against the saved foot
     * block and the head block it faces.
     *
     * @return side, or 0 when the block does not belong to this arena's beds
     */
    int bedSide(Block block) {
        if (!Tag.BEDS.isTagged(block.getType())) {
            return 0;
        }
        for (int side = 1; side <= 2; side++) {
            Location foot = bedLocation(side);
            // Skipping other worlds means a bed in a different world with the same coordinates
            // never matches.
            if (foot == null || foot.getWorld() != block.getWorld()) {
                continue;
            }
            Block footBlock = foot.getBlock();
            if (footBlock.equals(block)) {
                return side;
            }
            // A bed's facing points from the foot to the head, so this matches the head half of
            // the bed saved at the foot.
            if (footBlock.getBlockData() instanceof Bed bed && footBlock.getRelative(bed.getFacing()).equals(block)) {
                return side;
            }
        }
        return 0;
    }

    Double voidYRaw() {
        return voidY;
    }

    void voidY(Double y) {
        this.voidY = y;
    }

    /**
     * Fallback order is saved value, region floor, then the lower spawn minus depth. Spawns at y
     * 64 and 70 with depth 20 give 44. Depth is ignored when either of the first two exists.
     */
    double voidY(double depth) {
        if (voidY != null) {
            return voidY;
        }
        Cuboid r = region();
        if (r != null) {
            return r.minY();
        }
        Location a = spawn(1);
        Location b = spawn(2);
        if (a != null && b != null) {
            return Math.min(a.getY(), b.getY()) - depth;
        }
        // With nothing configured, the floor sits far below any build height.
        return -10_000.0;
    }

    Set<DuelMode> modes() {
        return modes;
    }

    /**
     * Returns the live set; changes apply to this arena directly.
     */
    Set<String> kits() {
        return kits;
    }

    boolean enabled() {
        return enabled;
    }

    void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean inUse() {
        return inUse;
    }

    void inUse(boolean inUse) {
        this.inUse = inUse;
    }

    boolean ready() {
        Location a = spawn(1);
        Location b = spawn(2);
        // Both spawns must be set and in the same world.
        return a != null && b != null && a.getWorld() == b.getWorld();
    }

    /**
     * Setup fields still missing for the mode. Modes with all required fields
     * return an empty list.
     */
    List<String> missing(DuelMode mode, boolean needsRegion) {
        List<String> missing = new ArrayList<>();
        if (spawn(1) == null) {
            missing.add("spawn 1");
        }
        if (spawn(2) == null) {
            missing.add("spawn 2");
        }
        // Either the caller or the mode can demand a region.
        if ((needsRegion || mode.needsRegion()) && region() == null) {
            missing.add("region");
        }
        if (mode == DuelMode.BRIDGE) {
            if (goal(1) == null) {
                missing.add("goal 1");
            }
            if (goal(2) == null) {
                missing.add("goal 2");
            }
        }
        if (mode.beds()) {
            if (bedLocation(1) == null) {
                missing.add("bed 1");
            }
            if (bedLocation(2) == null) {
                missing.add("bed 2");
            }
        }
        return missing;
    }

    /**
     * An empty mode allowlist means "every mode"; a populated allowlist
     * restricts the arena to the listed modes.
     */
    boolean supports(DuelMode mode, boolean needsRegion) {
        // An empty allowlist permits every mode.
        if (!modes.isEmpty() && !modes.contains(mode)) {
            return false;
        }
        return missing(mode, needsRegion).isEmpty();
    }

    boolean allowsKit(DuelKit kit) {
        // Kit ids are lowercased before lookup, so entries in kits must be stored lowercase to
        // match.
        return kits.isEmpty() || kits.contains(kit.id().toLowerCase(Locale.ROOT));
    }

    /**
     * Resolves one supported mode in the kit's order of preference.
     *
     * @param buildNeedsRegion Whether kits that allow building require a region
     * @return Playable mode, or {@code null} when this arena cannot host the kit
     */
    DuelMode modeFor(DuelKit kit, boolean buildNeedsRegion) {
        if (!allowsKit(kit)) {
            return null;
        }
        // The region requirement only applies to kits that allow building.
        boolean needsRegion = buildNeedsRegion && kit.rules().build;
        // The first supported mode in kit order wins.
        for (DuelMode mode : kit.modes()) {
            if (supports(mode, needsRegion)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Whether the arena can host the kit, even when currently reserved.
     */
    boolean compatible(DuelKit kit, boolean buildNeedsRegion) {
        return enabled && ready() && modeFor(kit, buildNeedsRegion) != null;
    }

    /**
     * Whether the arena can host the kit and is free.
     */
    boolean available(DuelKit kit, boolean buildNeedsRegion) {
        return !inUse && compatible(kit, buildNeedsRegion);
    }
}
