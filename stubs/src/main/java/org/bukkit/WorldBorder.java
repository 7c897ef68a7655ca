// Stand-in for Paper's org.bukkit.WorldBorder: only the members NorsaRia calls.
package org.bukkit;

/** A world's square border. */
public interface WorldBorder {

    double getSize();

    Location getCenter();
}
