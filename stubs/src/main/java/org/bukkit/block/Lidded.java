// Stand-in for Paper's org.bukkit.block.Lidded: only the members NorsaRia calls.
package org.bukkit.block;

/** A block whose lid can be opened and closed (chests, barrels, shulker boxes). */
public interface Lidded {

    void open();

    void close();
}
