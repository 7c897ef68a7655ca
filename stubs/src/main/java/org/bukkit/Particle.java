// Stand-in for Paper's org.bukkit.Particle: only the members NorsaRia calls.
package org.bukkit;

public enum Particle {
}
