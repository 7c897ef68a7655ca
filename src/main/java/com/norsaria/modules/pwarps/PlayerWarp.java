/*
 * Holds one player warp's mutable state: identity, owner, serialized destination, display
 * settings, fee, visit count, owner-activity time and per-player star ratings. Getters and
 * same-named setters edit the fields in place. The destination is kept as a string and parsed only
 * on demand by location(), while worldName() reads the world straight from that string.
 */
package com.norsaria.modules.pwarps;

import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * A player warp. Mutable — the fields are edited in place and the storage
 * is told which warp has changed. Ratings live on the warp.
 */
final class PlayerWarp {

    private final String id; // UUID
    private String name;
    private final UUID owner;
    private String ownerName;
    private String location; // Locations.serialize(...)
    private Material icon;
    private List<String> description = new ArrayList<>();
    private String category;
    private boolean locked;
    private double fee;
    private int visits;
    private final long created;
    private long ownerActive;
    /**
     * One entry per rater UUID, so rating again overwrites the earlier stars; ratings() hands out
     * this live map.
     */
    private final Map<UUID, Integer> ratings = new HashMap<>();

    PlayerWarp(String id, String name, UUID owner, String ownerName, String location, long created) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.ownerName = ownerName;
        this.location = location;
        this.created = created;
        // The activity clock starts at the creation time rather than at zero.
        this.ownerActive = created;
    }

    String id() {
        return id;
    }

    String name() {
        return name;
    }

    void name(String name) {
        this.name = name;
    }

    String key() {
        // ROOT locale keeps case-folding independent of the server locale, so "Spawn" and "SPAWN"
        // both give "spawn".
        return name.toLowerCase(Locale.ROOT);
    }

    UUID owner() {
        return owner;
    }

    String ownerName() {
        return ownerName != null ? ownerName : "?";
    }

    void ownerName(String ownerName) {
        this.ownerName = ownerName;
    }

    String rawLocation() {
        return location;
    }

    void rawLocation(String location) {
        this.location = location;
    }

    Material icon() {
        return icon;
    }

    void icon(Material icon) {
        this.icon = icon;
    }

    List<String> description() {
        // Returns the live list, so callers' edits change the warp directly; the setter below
        // copies its argument instead.
        return description;
    }

    void description(List<String> description) {
        this.description = new ArrayList<>(description);
    }

    String category() {
        return category;
    }

    void category(String category) {
        this.category = category;
    }

    boolean locked() {
        return locked;
    }

    void locked(boolean locked) {
        this.locked = locked;
    }

    double fee() {
        return fee;
    }

    void fee(double fee) {
        this.fee = fee;
    }

    int visits() {
        return visits;
    }

    void visits(int visits) {
        this.visits = visits;
    }

    long created() {
        return created;
    }

    long ownerActive() {
        return ownerActive;
    }

    void ownerActive(long ownerActive) {
        this.ownerActive = ownerActive;
    }

    Map<UUID, Integer> ratings() {
        return ratings;
    }

    /** The destination, or null if the world does not exist. */
    Location location() {
        return Locations.parse(location);
    }

    void location(Location place) {
        this.location = Locations.serialize(place);
    }

    /** The world of the destination, or "?" for a missing or corrupt value. */
    String worldName() {
        // Takes the text before the first ';', so "world;..." gives "world"; a null value or one
        // without ';' yields "?".
        int separator = location == null ? -1 : location.indexOf(';');
        return separator < 0 ? "?" : location.substring(0, separator);
    }

    /** The average rating, or 0 if there are none. */
    double averageRating() {
        if (ratings.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (int stars : ratings.values()) {
            sum += stars;
        }
        // Plain mean over all raters, e.g. ratings 5 and 4 give 9 / 2 = 4.5.
        return sum / ratings.size();
    }

    boolean isOwner(UUID uuid) {
        // Returns false for a null uuid, since owner itself is never null here.
        return owner.equals(uuid);
    }
}
