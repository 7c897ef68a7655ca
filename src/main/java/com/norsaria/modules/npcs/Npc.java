package com.norsaria.modules.npcs;

import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** In-memory NPC state and its spawned entity. */
final class Npc {

    /** Ambient particle aura drawn around the NPC. */
    enum Effect {
        /**
         * NONE is a real choice; parse returns null instead for unknown input.
         */
        NONE, HELIX, RING, AURA, HALO;

        /**
         * Returns null for null or unknown input rather than NONE, so callers can tell a typo from
         * an explicit NONE. Matching ignores case.
         */
        static Effect parse(String input) {
            if (input == null) {
                return null;
            }
            try {
                return valueOf(input.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /** Ambient motion played by the NPC. */
    enum Animation {
        NONE, SPIN, FLOAT, JUMP, PULSE, SHRINK, WAVE, DANCE, SWELL;

        /**
         * Returns null for null or unknown input rather than NONE, so callers can tell a typo from
         * an explicit NONE. Matching ignores case.
         */
        static Animation parse(String input) {
            if (input == null) {
                return null;
            }
            try {
                return valueOf(input.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    final String id;
    /**
     * The serialized form is kept alongside the parsed one, so an NPC whose world is not available
     * yet still holds its place and can be resolved later.
     */
    private String locationRaw;
    private Location location;

    String skin = "";
    List<String> lines = new ArrayList<>();
    /** Gear shown on the body, keyed by slot. */
    final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** Body pose. */
    Pose pose = Pose.STANDING;
    boolean lookClose = true;
    /** Ambient particle aura. */
    Effect effect = Effect.NONE;
    Particle particle = Particle.END_ROD;
    /** [type] prefixed actions; free-form lines run as player commands. */
    List<String> actions = new ArrayList<>();
    /** When set, the NPC acts as a one-click crate opener. */
    String crate = "";
    /** Null means a player body (mannequin). */
    EntityType type;
    double scale = 1.0;
    /** Ambient motion. */
    Animation animation = Animation.NONE;
    LivingEntity entity;
    TextDisplay hologram;
    Location hologramBase;
    int animTick;
    /** Hover offset last applied to the hologram. */
    double lastLift;
    /** True while a crate opening hides the hologram. */
    boolean hologramHidden;
    boolean animated;
    float yaw;
    float pitch;
    /** Last body rotation sent to clients. */
    float sentYaw;
    float sentPitch;
    /** Remaining ticks of a click nod. */
    int nodTicks;

    Npc(String id, Location location) {
        this.id = id;
        location(location);
    }

    Npc(String id, String locationRaw) {
        this.id = id;
        this.locationRaw = locationRaw;
    }

    Location location() {
        // Parsing is retried on every call until it yields a location that has a world.
        if (this.location == null || this.location.getWorld() == null) {
            this.location = Locations.parse(this.locationRaw);
        }
        // Callers get a copy, so moving the returned location never moves the NPC.
        return this.location == null ? null : this.location.clone();
    }

    void location(Location location) {
        // The location is stored as a copy, and the NPC's facing is taken from it.
        this.location = location.clone();
        this.locationRaw = Locations.serialize(location);
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    String locationRaw() {
        return this.locationRaw;
    }

    boolean hasCrate() {
        return this.crate != null && !this.crate.isEmpty();
    }

    /**
     * The crate this NPC opens, or null when it is a plain NPC. Prefers the explicit
     * {@code crate} field, falling back to a {@code [crate]} action line.
     */
    String crateId() {
        if (hasCrate()) {
            return this.crate;
        }
        for (String action : this.actions) {
            String trimmed = action.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("[crate]")) {
                // The prefix match ignores case. A bare "[crate]" line yields an empty id, not
                // null.
                return trimmed.substring("[crate]".length()).trim();
            }
        }
        return null;
    }

    boolean isPlayerBody() {
        return this.type == null;
    }

    String typeName() {
        return this.type == null ? "MANNEQUIN" : this.type.name();
    }

    boolean isSpawned() {
        // A stale reference to a removed or unloaded entity does not count as spawned.
        return this.entity != null && this.entity.isValid();
    }
}
