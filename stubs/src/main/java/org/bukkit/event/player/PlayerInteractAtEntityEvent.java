// Stand-in for Paper's org.bukkit.event.player.PlayerInteractAtEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/** A player right-clicks a point on an entity (armour stands get this). */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) {
        super(who, clickedEntity, hand);
    }

    /** Its own handler list: PlayerInteractEntityEvent handlers do not get this event. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
