// Stand-in for Paper's org.bukkit.enchantments.Enchantment: only the members NorsaRia calls.
package org.bukkit.enchantments;

public interface Enchantment {
}
