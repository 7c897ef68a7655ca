// Stand-in for Paper's org.bukkit.attribute.AttributeInstance: only the members NorsaRia calls.
package org.bukkit.attribute;

/** One attribute of one holder: a base value (no modifiers in the stand-in, so value = base). */
public interface AttributeInstance {

    void setBaseValue(double value);

    double getValue();
}
