// Stand-in for Paper's org.bukkit.attribute.Attribute: only the members NorsaRia calls.
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An entity attribute, with its default base value. */
public enum Attribute implements Keyed {
    MAX_HEALTH(20),
    SCALE(1);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The base value an entity starts with. */
    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
