// Stand-in for Paper's org.bukkit.entity.Pose: only the members NorsaRia calls.
package org.bukkit.entity;

public enum Pose {
}
