// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory's slots, behind the {@link Inventory} proxy. A slot keeps a copy of what is put in and
 * hands out the kept stack itself, so changing a stack read from a slot changes the slot, as on a
 * server; an empty stack in a slot reads as null.
 */
public class HostInventory {

    final ItemStack[] slots;
    final InventoryType type;
    final Component title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();
    private final Location location;
    InventoryHolder holder;

    HostInventory(InventoryType type, int size, InventoryHolder holder, Component title, Location location) {
        // A chest size here only has to be a multiple of 9, so 0 and sizes past 54 pass, while
        // Paper's createInventory refuses a chest of fewer than 9 or more than 54 slots.
        if (size < 0 || type == InventoryType.CHEST && size % 9 != 0) {
            throw new IllegalArgumentException("Invalid inventory size " + size);
        }
        this.slots = new ItemStack[size];
        this.type = type;
        this.holder = holder;
        this.title = title;
        this.location = location;
    }

    /** The slots that {@code addItem}, {@code firstEmpty} and the storage contents cover. */
    int storageSize() {
        return slots.length;
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.isEmpty() ? null : item;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Cannot add a null item");
            int amount = item.getAmount();
            int max = Math.min(64, Math.max(1, item.getMaxStackSize()));
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(amount, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (getItem(s) == null) {
                    int moved = Math.min(amount, max);
                    slots[s] = item.asQuantity(moved);
                    amount -= moved;
                }
            }
            if (amount > 0) left.put(i, item.asQuantity(amount));
        }
        return left;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < contents.length; i++) contents[i] = getItem(i);
        return contents;
    }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Too many items: " + items.length);
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) throw new IllegalArgumentException("Too many items: " + items.length);
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int found = 0;
        for (ItemStack there : getContents()) {
            if (there != null && there.isSimilar(item)) found += there.getAmount();
        }
        return found >= amount;
    }

    public int first(Material material) {
        for (int i = 0; i < slots.length; i++) {
            ItemStack there = getItem(i);
            if (there != null && there.getType() == material) return i;
        }
        return -1;
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) return i;
        }
        return -1;
    }

    public boolean isEmpty() {
        return Arrays.stream(getContents()).allMatch(item -> item == null);
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    /** Walks the slots; {@code set} puts an item into the slot. */
    public ListIterator<ItemStack> iterator() {
        return new AbstractList<ItemStack>() {
            @Override
            public ItemStack get(int index) {
                return getItem(index);
            }

            @Override
            public ItemStack set(int index, ItemStack item) {
                ItemStack old = getItem(index);
                setItem(index, item);
                return old;
            }

            @Override
            public int size() {
                return slots.length;
            }
        }.listIterator();
    }

    @Override
    public String toString() {
        return type + " inventory (" + slots.length + " slots)";
    }
}
