// Stand-in for Paper's org.bukkit.event.block.SignChangeEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class SignChangeEvent extends org.bukkit.event.Event {
}
