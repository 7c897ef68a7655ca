// Stand-in for Paper's org.bukkit.inventory.Inventory: only the members NorsaRia calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Numbered slots of items; an empty slot reads as null. */
public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    InventoryType getType();

    InventoryHolder getHolder();

    /** Where the inventory's block is; null for menus and entities. */
    Location getLocation();

    List<HumanEntity> getViewers();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Fills similar stacks, then empty slots; answers what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    boolean contains(Material material);

    boolean containsAtLeast(ItemStack item, int amount);

    int first(Material material);

    int firstEmpty();

    boolean isEmpty();

    void clear();

    @Override
    ListIterator<ItemStack> iterator();
}
