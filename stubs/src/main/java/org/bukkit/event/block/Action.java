// Stand-in for Paper's org.bukkit.event.block.Action: only the members NorsaRia calls.
package org.bukkit.event.block;

/** How a player interacted. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
