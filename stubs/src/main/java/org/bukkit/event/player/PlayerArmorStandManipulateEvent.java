// Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerArmorStandManipulateEvent extends org.bukkit.event.Event {
}
