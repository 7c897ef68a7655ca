// Stand-in for Paper's org.bukkit.entity.EntityType: only the members NorsaRia calls.
package org.bukkit.entity;

public enum EntityType {
}
