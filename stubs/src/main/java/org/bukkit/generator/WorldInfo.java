// Stand-in for Paper's org.bukkit.generator.WorldInfo: only the members NorsaRia calls.
package org.bukkit.generator;

public interface WorldInfo {
}
