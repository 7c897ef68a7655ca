// Stand-in for Paper's org.bukkit.inventory.view.builder.LocationInventoryViewBuilder: only the members NorsaRia calls.
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** Builds a view of a station menu tied to a place. */
public interface LocationInventoryViewBuilder<V extends InventoryView> {

    LocationInventoryViewBuilder<V> copy();

    /** Whether the view closes once the player is too far from the place. */
    LocationInventoryViewBuilder<V> checkReachable(boolean check);

    LocationInventoryViewBuilder<V> location(Location location);

    LocationInventoryViewBuilder<V> title(Component title);

    /** The view for the player (not yet open). */
    V build(HumanEntity player);
}
