// Stand-in for Paper's org.bukkit.event.entity.CreatureSpawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** A living entity spawns, for {@code getSpawnReason()}. */
public class CreatureSpawnEvent extends EntitySpawnEvent {

    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public enum SpawnReason {
        NATURAL, JOCKEY, CHUNK_GEN, SPAWNER, TRIAL_SPAWNER, EGG,
        SPAWNER_EGG, BUCKET, LIGHTNING, BUILD_SNOWMAN, BUILD_IRONGOLEM, BUILD_COPPERGOLEM,
        BUILD_WITHER, VILLAGE_DEFENSE, VILLAGE_INVASION, BREEDING, SLIME_SPLIT, REINFORCEMENTS,
        NETHER_PORTAL, DISPENSE_EGG, INFECTION, CURED, OCELOT_BABY, SILVERFISH_BLOCK,
        MOUNT, TRAP, ENDER_PEARL, SHOULDER_ENTITY, DROWNED, SHEARED,
        EXPLOSION, RAID, PATROL, BEEHIVE, PIGLIN_ZOMBIFIED, SPELL,
        FROZEN, METAMORPHOSIS, DUPLICATION, COMMAND, ENCHANTMENT, POTION_EFFECT,
        REANIMATE, DEFAULT, CUSTOM
    }
}
