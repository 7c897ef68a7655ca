// Stand-in for Paper's org.bukkit.inventory.meta.Damageable: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

/** An item's wear. Every meta is one; only tools, weapons and armour have a maximum. */
public interface Damageable extends ItemMeta {

    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);

    boolean hasMaxDamage();

    int getMaxDamage();
}
