package com.norsaria.modules.warps;

import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * A single server warp.
 *
 * <p>Everything except the creator and creation time is mutable so the editor
 * GUI can tweak a warp in-place; the {@link WarpStorage} owns persistence. The
 * {@link #name} is the display name; the {@linkplain #key() key} is the
 * lower-cased identifier used for lookups and the permission node.
 */
final class Warp {

    private String name;
    private String location;
    private ItemStack icon;
    private List<String> description = new ArrayList<>();
    /**
     * -1 means auto-place in the first free content slot.
     */
    private int slot = -1;

    private final String creator;
    private final long created;
    private int visits;

    Warp(String name, String location, String creator, long created) {
        this.name = name;
        this.location = location;
        this.creator = creator;
        this.created = created;
    }

    /** The display name. */
    String name() {
        return name;
    }

    /** The lower-cased identifier used as a lookup key. */
    String key() {
        // The key is recomputed from the name on every call, so renaming changes the key.
        // Locale.ROOT keeps lower-casing independent of the server locale.
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Changing the name alone leaves a storage map entry under the old key; go through
     * WarpStorage.rename to re-key.
     */
    void name(String name) {
        this.name = name;
    }

    /** The destination as a serialized location string. */
    String rawLocation() {
        return location;
    }

    /** The destination, parsed from its serialized form. */
    Location location() {
        return Locations.parse(location);
    }

    void location(Location location) {
        this.location = Locations.serialize(location);
    }

    /** The destination's world name without parsing the whole location. */
    String worldName() {
        // The world name is the text before the first ';', e.g. "world;..." gives "world". A null
        // location or one without ';' gives "?".
        int index = location == null ? -1 : location.indexOf(';');
        return index < 0 ? "?" : location.substring(0, index);
    }

    ItemStack icon() {
        return icon;
    }

    void icon(ItemStack icon) {
        this.icon = icon;
    }

    /** The description shown beneath the warp on menu icons. */
    List<String> description() {
        // Returns the live list, so changes to it edit this warp directly.
        return description;
    }

    void description(List<String> description) {
        // The list is copied so later changes to the caller's list don't reach the warp, and
        // immutable inputs such as List.of() become mutable.
        this.description = new ArrayList<>(description);
    }

    /** The fixed menu slot, or {@code -1} to auto-place. */
    int slot() {
        return slot;
    }

    void slot(int slot) {
        this.slot = slot;
    }

    String creator() {
        return creator;
    }

    long created() {
        return created;
    }

    int visits() {
        return visits;
    }

    void visits(int visits) {
        this.visits = visits;
    }

    /** The permission node for this warp: {@code core.warp.<key>}. */
    String permission() {
        return "core.warp." + key();
    }
}
