// Stand-in for Paper's org.bukkit.entity.Entity: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Entity {
}
