// Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/** A player takes or swaps an armour stand's item. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity, EquipmentSlot hand) {
        super(who, clickedEntity, hand);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) super.getRightClicked();
    }

    /** Its own handler list: PlayerInteractEntityEvent handlers do not get this event. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
