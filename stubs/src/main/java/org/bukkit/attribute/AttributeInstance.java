// Stand-in for Paper's org.bukkit.attribute.AttributeInstance: only the members NorsaRia calls.
package org.bukkit.attribute;

public interface AttributeInstance {
}
