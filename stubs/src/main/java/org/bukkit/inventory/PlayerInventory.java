// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: only the members NorsaRia calls.
package org.bukkit.inventory;

/**
 * A player's 41 slots: 0-8 the hotbar, 9-35 the rest of the storage, 36-39 boots, leggings,
 * chestplate and helmet, 40 the off hand.
 */
public interface PlayerInventory extends Inventory {

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    /** The held stack; an empty stack (never null) when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);
}
