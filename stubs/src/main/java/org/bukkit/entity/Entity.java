// Stand-in for Paper's org.bukkit.entity.Entity: only the members NorsaRia calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** Anything in a world with a location: mobs, items, displays, players. */
public interface Entity extends CommandSender, Metadatable, PersistentDataHolder {

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    double getX();

    double getZ();

    double getHeight();

    BlockFace getFacing();

    PersistentDataContainer getPersistentDataContainer();

    boolean isValid();

    boolean isDead();

    void remove();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);

    void setRotation(float yaw, float pitch);

    void setVelocity(org.bukkit.util.Vector velocity);

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    void setFreezeTicks(int ticks);

    void setVisualFire(boolean fire);

    boolean isInWater();

    boolean isInLava();

    boolean isSneaking();

    void setGlowing(boolean glowing);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean invulnerable);

    void setSilent(boolean silent);

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);

    Component customName();

    void customName(Component name);

    void setCustomNameVisible(boolean visible);

    List<Entity> getPassengers();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    EntityDamageEvent getLastDamageCause();
}
