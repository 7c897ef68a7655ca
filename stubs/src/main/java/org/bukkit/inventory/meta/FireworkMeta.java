// Stand-in for Paper's org.bukkit.inventory.meta.FireworkMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

/** A firework rocket's flight power and effects. */
public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    void setPower(int power);
}
