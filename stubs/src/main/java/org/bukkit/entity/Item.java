// Stand-in for Paper's org.bukkit.entity.Item: only the members NorsaRia calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();

    boolean canPlayerPickup();

    UUID getOwner();

    void setOwner(UUID owner);

    UUID getThrower();
}
