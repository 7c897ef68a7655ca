package com.norsaria.modules.claims;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * An axis-aligned land claim: a horizontal rectangle on the X/Z plane,
 * bounded below by {@link #minY()} and open upwards. Holds the claim's
 * {@link TrustLevel}s, {@link ClaimFlag} overrides, bans and messages.
 */
public final class Claim {
    private final int id;
    private final UUID owner;
    private final String world;
    private final long created;
    private String name;
    private int minX, minY, minZ, maxX, maxZ;
    private TrustLevel publicTrust;
    private String greeting;
    private String farewell;
    private final Map<UUID, TrustLevel> trusted = new LinkedHashMap<>();
    private final Set<UUID> banned = new LinkedHashSet<>();
    private final Map<ClaimFlag, Boolean> flags = new EnumMap<ClaimFlag, Boolean>(ClaimFlag.class);

    Claim(final int id, final UUID owner, final String name, final String world, final int x1, final int z1, final int x2, final int z2, final int minY, final long created) {
        // Bounds go through bounds() so the corners may be given in any order; minY is stored as
        // given.
        this.id = id; this.owner = owner; this.name = name; this.world = world; this.created = created; this.minY = minY;
        this.bounds(x1, z1, x2, z2);
    }

    void bounds(final int x1, final int z1, final int x2, final int z2) {
        // Normalises so min <= max on both axes, which contains2D, intersects and the chunk walks
        // in ClaimManager rely on. Bounds are inclusive at both ends.
        this.minX = Math.min(x1, x2); this.minZ = Math.min(z1, z2); this.maxX = Math.max(x1, x2); this.maxZ = Math.max(z1, z2);
    }
    void minY(final int minY) { this.minY = minY; }

    /** {@code true} if {@code (x, z)} in the horizontal plane lies within this claim. */
    public boolean contains2D(final int x, final int z) { return x >= this.minX && x <= this.maxX && z >= this.minZ && z <= this.maxZ; }
    /** {@code true} if {@code (x, y, z)} lies within this claim, bounded below by {@link #minY()}. */
    public boolean contains(final int x, final int y, final int z) { return y >= this.minY && this.contains2D(x, z); }
    /** World-aware {@link #contains(int, int, int)} for a live {@link Location}. */
    public boolean contains(final Location location) {
        // The world is checked first because the bounds alone say nothing about which world they
        // belong to.
        return location.getWorld() != null && location.getWorld().getName().equals(this.world) && this.contains(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
    /** {@code true} if this claim's horizontal footprint overlaps the given one at all (including edge/corner touch). */
    public boolean intersects(final int ax, final int az, final int bx, final int bz) {
        // Inclusive overlap test. It expects ax <= bx and az <= bz.
        return this.minX <= bx && this.maxX >= ax && this.minZ <= bz && this.maxZ >= az;
    }
    /** {@code true} if {@code (x, z)} sits exactly on one of the four horizontal corners of this claim's bounds. */
    public boolean isCorner(final int x, final int z) { return (x == this.minX || x == this.maxX) && (z == this.minZ || z == this.maxZ); }

    /**
     * Inclusive span: minX 0 and maxX 9 give a width of 10.
     */
    public int width() { return this.maxX - this.minX + 1; }
    public int length() { return this.maxZ - this.minZ + 1; }
    /**
     * Widened to long before multiplying, so a 60000 × 60000 claim gives 3,600,000,000 instead of
     * overflowing int.
     */
    public long area() { return (long) this.width() * this.length(); }
    /** Floor-divides so negative coordinates round consistently downwards. */
    public int centerX() { return Math.floorDiv(this.minX + this.maxX, 2); }
    /**
     * Same rounding as centerX: minZ -5 and maxZ 0 give -3, where plain integer division would
     * give -2.
     */
    public int centerZ() { return Math.floorDiv(this.minZ + this.maxZ, 2); }
    public int minX() { return this.minX; }
    public int minY() { return this.minY; }
    public int minZ() { return this.minZ; }
    public int maxX() { return this.maxX; }
    public int maxZ() { return this.maxZ; }

    public int id() { return this.id; }
    /** The owning player, or {@code null} for server-owned (admin) claims. */
    public UUID owner() { return this.owner; }
    public boolean isAdmin() { return this.owner == null; }
    /**
     * Never true for admin claims, even when uuid is null.
     */
    public boolean isOwner(final UUID uuid) { return this.owner != null && this.owner.equals(uuid); }
    public String name() { return this.name; }
    void name(final String name) { this.name = name; }
    public String worldName() { return this.world; }
    /** The {@link World} this claim sits in, resolved from {@link Bukkit} live — may be {@code null} if it isn't loaded. */
    public World world() { return Bukkit.getWorld(this.world); }
    public long created() { return this.created; }

    /**
     * Effective trust for the given player: whichever of the per-player
     * {@link #trusted} record and the {@link #publicTrust} baseline is
     * higher.
     */
    public TrustLevel trustOf(final UUID uuid) {
        final TrustLevel own = this.trusted.get(uuid);
        if (own == null) return this.publicTrust;
        if (this.publicTrust == null) return own;
        // Ranks by declaration order in TrustLevel, so reordering its constants changes who
        // outranks whom. On a tie the player's own record is returned.
        return own.ordinal() >= this.publicTrust.ordinal() ? own : this.publicTrust;
    }

    /** The player's <em>explicit</em> trust record on this claim, ignoring {@link #publicTrust}. */
    public TrustLevel explicitTrust(final UUID uuid) { return this.trusted.get(uuid); }
    /**
     * Read-only live view; later trust changes show through it.
     */
    public Map<UUID, TrustLevel> trusted() { return Collections.unmodifiableMap(this.trusted); }
    /**
     * Passing null removes the player's record, so they fall back to publicTrust.
     */
    void trust(final UUID uuid, final TrustLevel level) { if (level == null) this.trusted.remove(uuid); else this.trusted.put(uuid, level); }
    void clearTrust() { this.trusted.clear(); }

    /** A shared trust baseline applied to every player who doesn't have their own {@link #trusted} record. */
    public TrustLevel publicTrust() { return this.publicTrust; }
    void publicTrust(final TrustLevel level) { this.publicTrust = level; }

    public Set<UUID> banned() { return Collections.unmodifiableSet(this.banned); }
    /** {@code true} if {@code uuid} is banned from this claim. */
    public boolean isBanned(final UUID uuid) { return this.banned.contains(uuid); }
    /**
     * Returns whether the ban set actually changed.
     */
    boolean ban(final UUID uuid, final boolean banned) { return banned ? this.banned.add(uuid) : this.banned.remove(uuid); }

    /** The <em>explicitly set</em> value for {@code flag}, or {@code null} if none is set on this claim. */
    public Boolean explicitFlag(final ClaimFlag flag) { return this.flags.get(flag); }
    /**
     * Passing null clears the override.
     */
    void flag(final ClaimFlag flag, final Boolean value) { if (value == null) this.flags.remove(flag); else this.flags.put(flag, value); }

    /** Serializes this claim's explicit-flag overrides to a {@code flag:bool,flag:bool} string. */
    String serializeFlags() {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<ClaimFlag, Boolean> entry : this.flags.entrySet()) {
            // EnumMap iterates in ClaimFlag declaration order, so the output is stable for the
            // same overrides.
            if (!sb.isEmpty()) sb.append(',');
            sb.append(entry.getKey().key()).append(':').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Restores flag overrides written by {@link #serializeFlags}. Clears any
     * existing overrides first; unknown keys are silently dropped.
     */
    void parseFlags(final String raw) {
        this.flags.clear();
        if (raw == null || raw.isEmpty()) return;
        for (final String part : raw.split(",")) {
            final int colon = part.indexOf(':');
            // Skips parts with no colon or with an empty key.
            if (colon <= 0) continue;
            final ClaimFlag flag = ClaimFlag.byKey(part.substring(0, colon));
            // Anything other than "true", ignoring case, is read as false.
            if (flag != null) this.flags.put(flag, Boolean.parseBoolean(part.substring(colon + 1)));
        }
    }

    public String greeting() { return this.greeting; }
    /**
     * Empty text is stored as null, so readers only need to check for null.
     */
    void greeting(final String greeting) { this.greeting = greeting == null || greeting.isEmpty() ? null : greeting; }
    public String farewell() { return this.farewell; }
    void farewell(final String farewell) { this.farewell = farewell == null || farewell.isEmpty() ? null : farewell; }

    @Override public String toString() { return "Claim#" + this.id + "(" + this.name + ")"; }
}
