// Stand-in for Paper's org.bukkit.attribute.Attribute: only the members NorsaRia calls.
package org.bukkit.attribute;

public interface Attribute {
}
