// Stand-in for Paper's org.bukkit.block.Block: only the members NorsaRia calls.
package org.bukkit.block;

public interface Block {
}
