// Stand-in for Paper's org.bukkit.generator.WorldInfo: only the members NorsaRia calls.
package org.bukkit.generator;

/** What is known of a world before it is made. */
public interface WorldInfo {

    String getName();

    int getMinHeight();

    int getMaxHeight();
}
