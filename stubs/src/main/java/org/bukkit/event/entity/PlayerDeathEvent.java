// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player dies. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private final DamageSource damageSource;
    private Component deathMessage;
    private boolean keepInventory;
    private boolean keepLevel;
    private boolean shouldDropExperience = true;

    public PlayerDeathEvent(Player player, DamageSource damageSource, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.damageSource = damageSource;
        this.deathMessage = deathMessage;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    public boolean getKeepLevel() {
        return keepLevel;
    }

    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    public boolean shouldDropExperience() {
        return shouldDropExperience;
    }

    public void setShouldDropExperience(boolean shouldDropExperience) {
        this.shouldDropExperience = shouldDropExperience;
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public Player getPlayer() {
        return getEntity();
    }
}
