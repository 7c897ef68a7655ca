// Stand-in for Paper's org.bukkit.entity.TextDisplay: only the members NorsaRia calls.
package org.bukkit.entity;

public interface TextDisplay {
}
