// Stand-in for Paper's org.bukkit.attribute.Attributable: only the members NorsaRia calls.
package org.bukkit.attribute;

/** Something with attributes. */
public interface Attributable {

    /** The instance of {@code attribute}, or null when the holder does not have it. */
    AttributeInstance getAttribute(Attribute attribute);
}
