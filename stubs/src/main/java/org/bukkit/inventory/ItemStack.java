// Stand-in for Paper's org.bukkit.inventory.ItemStack: only the members NorsaRia calls.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.HostMeta;
import standin.ItemCodec;

/** A stack of items: type, amount and meta. Air, or an amount of 0 or less, is the empty stack. */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    /** Null while the stack has no meta of its own. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** An empty stack (air). */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    /** Reads a stack written by {@link #serializeAsBytes()}. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemCodec.decode(bytes);
    }

    /** The stack with its meta as bytes; an empty stack cannot be written. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize an empty ItemStack");
        return ItemCodec.encode(this);
    }

    public Material getType() {
        return type;
    }

    /** Changes the type, keeping the meta that the new type can carry. */
    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (meta != null) meta = type.isAir() ? null : HostMeta.convert(meta, type);
    }

    /** A copy of this stack with another type. */
    public ItemStack withType(Material type) {
        ItemStack copy = clone();
        copy.setType(type);
        return copy;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemStack asOne() {
        return asQuantity(1);
    }

    public ItemStack asQuantity(int amount) {
        ItemStack copy = clone();
        copy.amount = amount;
        return copy;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** The meta's override, else the type's. */
    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !HostMeta.isEmpty(meta);
    }

    /** A copy of the meta (a fresh one when the stack has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : HostMeta.of(type);
    }

    /** Keeps a copy of {@code meta} (null clears it). */
    public boolean setItemMeta(ItemMeta meta) {
        if (type.isAir()) return false;
        this.meta = meta == null || HostMeta.isEmpty(meta) ? null : HostMeta.convert(meta, type);
        return true;
    }

    /** Changes the meta in place; false when the stack can have none. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        return editMeta(ItemMeta.class, consumer);
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta current = getItemMeta();
        if (!metaClass.isInstance(current)) return false;
        consumer.accept(metaClass.cast(current));
        return setItemMeta(current);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        editMeta(m -> m.addEnchant(enchantment, level, true));
    }

    /** Removes the enchantment; answers its former level (0 when it was not there). */
    public int removeEnchantment(Enchantment enchantment) {
        int level = meta == null ? 0 : meta.getEnchantLevel(enchantment);
        if (level > 0) editMeta(m -> m.removeEnchant(enchantment));
        return level;
    }

    public String translationKey() {
        return type.translationKey();
    }

    /** The name a player sees: the custom name (italic), else the item name, else the type's translation. */
    public Component effectiveName() {
        ItemMeta m = meta;
        if (m != null && m.hasDisplayName()) {
            return m.displayName().decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.TRUE);
        }
        if (m != null && m.hasItemName()) return m.itemName();
        return Component.translatable(translationKey());
    }

    /** The name in square brackets, as chat shows an item. */
    public Component displayName() {
        return Component.text("[").append(effectiveName()).append(Component.text("]"));
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && HostMeta.same(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta == null || HostMeta.isEmpty(meta) ? null : HostMeta.hash(meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
    }
}
