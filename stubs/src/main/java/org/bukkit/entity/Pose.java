// Stand-in for Paper's org.bukkit.entity.Pose: only the members NorsaRia calls.
package org.bukkit.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    SNEAKING,
    DYING,
    SITTING
}
