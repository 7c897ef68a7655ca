// Stand-in for Paper's org.bukkit.inventory.meta.Damageable: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

public interface Damageable {
}
