// Stand-in for Paper's org.bukkit.Chunk: only the members NorsaRia calls.
package org.bukkit;

public interface Chunk {
}
