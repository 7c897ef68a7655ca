// Stand-in for Paper's org.bukkit.entity.EntityType: only the members NorsaRia calls.
package org.bukkit.entity;

/** The kinds of entity, each with the API type a spawned one implements. */
public enum EntityType {
    // players and things that are not mobs
    PLAYER(Player.class, true, false),
    ITEM(Item.class, false, false),
    EXPERIENCE_ORB(ExperienceOrb.class, false, true),
    ARMOR_STAND(ArmorStand.class, true, true),
    MANNEQUIN(Mannequin.class, true, true),
    TEXT_DISPLAY(TextDisplay.class, false, true),
    ITEM_DISPLAY(ItemDisplay.class, false, true),
    BLOCK_DISPLAY(BlockDisplay.class, false, true),
    FIREWORK_ROCKET(Firework.class, false, true),
    FIREBALL(Fireball.class, false, true),
    ARROW(AbstractArrow.class, false, true),
    ENDER_PEARL(EnderPearl.class, false, true),
    TNT(TNTPrimed.class, false, true),
    FALLING_BLOCK(FallingBlock.class, false, true),
    AREA_EFFECT_CLOUD(AreaEffectCloud.class, false, true),
    LIGHTNING_BOLT(LightningStrike.class, false, true),
    // animals
    PIG(Animals.class, true, true),
    COW(Animals.class, true, true),
    SHEEP(Sheep.class, true, true),
    CHICKEN(Animals.class, true, true),
    RABBIT(Animals.class, true, true),
    HORSE(Tameable.class, true, true),
    WOLF(Tameable.class, true, true),
    CAT(Tameable.class, true, true),
    MOOSHROOM(Animals.class, true, true),
    // villagers and golems
    VILLAGER(AbstractVillager.class, true, true),
    WANDERING_TRADER(AbstractVillager.class, true, true),
    IRON_GOLEM(Golem.class, true, true),
    SNOW_GOLEM(Golem.class, true, true),
    ALLAY(Allay.class, true, true),
    SQUID(WaterMob.class, true, true),
    // hostile
    ZOMBIE(Monster.class, true, true),
    SKELETON(Monster.class, true, true),
    CREEPER(Creeper.class, true, true),
    SPIDER(Monster.class, true, true),
    CAVE_SPIDER(Monster.class, true, true),
    ENDERMAN(Monster.class, true, true),
    BLAZE(Monster.class, true, true),
    WITCH(Raider.class, true, true),
    PILLAGER(Raider.class, true, true),
    ZOMBIFIED_PIGLIN(Monster.class, true, true),
    SLIME(Slime.class, true, true),
    MAGMA_CUBE(Slime.class, true, true),
    GUARDIAN(Monster.class, true, true),
    ELDER_GUARDIAN(Monster.class, true, true),
    WARDEN(Monster.class, true, true),
    WITHER(Wither.class, true, true),
    ENDER_DRAGON(EnderDragon.class, true, true);

    private final Class<? extends Entity> entityClass;
    private final boolean alive;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass, boolean alive, boolean spawnable) {
        this.entityClass = entityClass;
        this.alive = alive;
        this.spawnable = spawnable;
    }

    /**
     * This gives broad interfaces such as Animals for PIG, Monster for ZOMBIE and Tameable for
     * HORSE. Paper gives each kind its own interface, such as Pig, Zombie or Horse, so instanceof
     * tests on those narrower types fail in this stub.
     */
    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isSpawnable() {
        return spawnable;
    }
}
