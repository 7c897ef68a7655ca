// Stand-in for Paper's org.bukkit.event.block.Action: only the members NorsaRia calls.
package org.bukkit.event.block;

public enum Action {
}
