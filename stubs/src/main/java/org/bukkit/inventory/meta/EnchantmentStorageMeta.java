// Stand-in for Paper's org.bukkit.inventory.meta.EnchantmentStorageMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;

/** The enchantments an enchanted book stores. */
public interface EnchantmentStorageMeta extends ItemMeta {

    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    /** True when the enchantment was stored. */
    boolean removeStoredEnchant(Enchantment enchantment);
}
