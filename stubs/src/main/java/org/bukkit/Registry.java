// Stand-in for Paper's org.bukkit.Registry: only the members NorsaRia calls.
package org.bukkit;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

import standin.HostRegistry;

/** The server's things of one kind, by key. */
public interface Registry<T> extends Iterable<T> {

    Registry<Attribute> ATTRIBUTE = HostRegistry.of(Attribute.class);
    Registry<Enchantment> ENCHANTMENT = HostRegistry.of(Enchantment.class);
    Registry<PotionEffectType> EFFECT = HostRegistry.of(PotionEffectType.class);

    /** The entry with this key, or null. */
    T get(NamespacedKey key);
}
