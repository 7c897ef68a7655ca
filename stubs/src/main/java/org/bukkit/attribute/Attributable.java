// Stand-in for Paper's org.bukkit.attribute.Attributable: only the members NorsaRia calls.
package org.bukkit.attribute;

public interface Attributable {
}
