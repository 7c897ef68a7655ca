// Stand-in for Paper's org.bukkit.inventory.meta.BundleMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

public interface BundleMeta {
}
