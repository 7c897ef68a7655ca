// Stand-in for Paper's org.bukkit.inventory.meta.BundleMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

/** A bundle's contents. */
public interface BundleMeta extends ItemMeta {

    boolean hasItems();
}
