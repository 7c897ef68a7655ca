// Stand-in for Paper's org.bukkit.entity.LivingEntity: only the members NorsaRia calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** A living entity: health, equipment, potion effects. */
public interface LivingEntity extends Entity, Attributable, ProjectileSource {

    double getHealth();

    void setHealth(double health);

    double getAbsorptionAmount();

    Location getEyeLocation();

    Player getKiller();

    EntityEquipment getEquipment();

    boolean canUseEquipmentSlot(EquipmentSlot slot);

    CreatureSpawnEvent.SpawnReason getEntitySpawnReason();

    boolean getRemoveWhenFarAway();

    void setRemoveWhenFarAway(boolean remove);

    boolean isLeashed();

    boolean isGliding();

    boolean isInvisible();

    void setAI(boolean ai);

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);

    void setArrowsInBody(int count);

    void swingMainHand();

    Block getTargetBlockExact(int maxDistance);

    Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluids);

    BlockFace getTargetBlockFace(int maxDistance);

    Entity getTargetEntity(int maxDistance);

    Collection<PotionEffect> getActivePotionEffects();

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffects(Collection<PotionEffect> effects);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    <T extends Projectile> T launchProjectile(Class<? extends T> type, org.bukkit.util.Vector velocity);
}
