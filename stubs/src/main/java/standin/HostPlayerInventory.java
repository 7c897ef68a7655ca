// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A player's inventory: 36 storage slots (0-8 the hotbar), boots, leggings, chestplate and helmet in
 * 36-39, the off hand in 40, and which hotbar slot is held. It also answers the player's
 * {@code EntityEquipment}.
 */
public final class HostPlayerInventory extends HostInventory {

    private static final int BOOTS = 36;
    private static final int LEGGINGS = 37;
    private static final int CHESTPLATE = 38;
    private static final int HELMET = 39;
    private static final int OFF_HAND = 40;

    private int held;

    HostPlayerInventory(HumanEntity player) {
        super(InventoryType.PLAYER, 41, player instanceof InventoryHolder holder ? holder : null,
                Component.text("Inventory"), null);
    }

    @Override
    int storageSize() {
        return 36;
    }

    public int getHeldItemSlot() {
        return held;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Held slot must be 0-8, not " + slot);
        held = slot;
    }

    private ItemStack orEmpty(int index) {
        ItemStack item = getItem(index);
        return item != null ? item : ItemStack.empty();
    }

    public ItemStack getItemInMainHand() {
        return orEmpty(held);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    public ItemStack getItemInOffHand() {
        return orEmpty(OFF_HAND);
    }

    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD -> HELMET;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    /** The item in the slot; an empty stack (never null) when there is none. */
    public ItemStack getItem(EquipmentSlot slot) {
        return orEmpty(index(slot));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot), item);
    }

    /** Players drop all they carry. */
    public float getDropChance(EquipmentSlot slot) {
        return 1f;
    }
}
