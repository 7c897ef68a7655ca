// Stand-in for Paper's org.bukkit.event.block.SpongeAbsorbEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class SpongeAbsorbEvent extends org.bukkit.event.Event {
}
