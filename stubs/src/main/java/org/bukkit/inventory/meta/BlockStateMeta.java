// Stand-in for Paper's org.bukkit.inventory.meta.BlockStateMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

public interface BlockStateMeta {
}
