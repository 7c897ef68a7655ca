// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The host's side of one entity, behind its API proxy: where it is, whether it is still in the
 * world and, for living ones, health, attributes and potion effects. Plain values a plug-in only
 * sets and reads back (custom name, gravity, AI...) are kept by {@link Stand}.
 */
public class HostEntity implements Stand.Bound {

    protected final Host host;
    private final UUID id;
    private final EntityType type;
    private final PersistentDataContainer data = new HostData();
    private final Map<Attribute, Value> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected Entity self;
    protected volatile Location location;
    private volatile boolean removed;
    protected volatile boolean dead;
    private double health;
    private EntityDamageEvent lastDamage;
    private Player killer;
    private EntityEquipment equipment;
    private FireworkMeta firework;
    private CreatureSpawnEvent.SpawnReason spawnReason = CreatureSpawnEvent.SpawnReason.CUSTOM;

    public HostEntity(Host host, UUID id, EntityType type, Location location) {
        this.host = host;
        this.id = id;
        this.type = type;
        this.location = location.clone();
        if (type.isAlive()) {
            for (Attribute attribute : Attribute.values()) attributes.put(attribute, new Value(attribute.getDefaultValue()));
            health = attribute(Attribute.MAX_HEALTH);
        }
    }

    @Override
    public void bind(Object self) {
        this.self = (Entity) self;
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public String getName() {
        Component custom = self.customName();
        return custom != null ? Texts.plain(custom) : Texts.pretty(type.name());
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getX() {
        return location.getX();
    }

    public double getZ() {
        return location.getZ();
    }

    /** Living entities are 1.8 blocks tall (a player's height), anything else half a block. */
    public double getHeight() {
        return type.isAlive() ? 1.8 : 0.5;
    }

    public Location getEyeLocation() {
        return location.clone().add(0, getHeight() * 0.9, 0);
    }

    /** The horizontal direction the entity looks in, from its yaw (0 is south). */
    public BlockFace getFacing() {
        int quarter = Math.floorMod(Math.round(location.getYaw() / 90f), 4);
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A mob's own equipment (a player's is their inventory, see HostPlayer). */
    public synchronized EntityEquipment getEquipment() {
        if (equipment == null && type.isAlive()) equipment = Stand.of(EntityEquipment.class, new HostEquipment());
        return equipment;
    }

    /** Mobs are aware (their AI runs) until the plug-in says otherwise. */
    public boolean isAware() {
        return !Boolean.FALSE.equals(props().get("aware"));
    }

    /** Age 0 and up is adult (the default); babies are below. */
    public boolean isAdult() {
        return !(props().get("age") instanceof Integer age) || age >= 0;
    }

    public void setAdult() {
        props().put("age", 0);
    }

    public void setBaby() {
        props().put("age", -24000);
    }

    /** A slime's size (1 until set). */
    public int getSize() {
        Object size = props().get("size");
        return size == null ? 1 : (Integer) size;
    }

    /** A sheep's colour (white until set). */
    public DyeColor getColor() {
        Object color = props().get("color");
        return color == null ? DyeColor.WHITE : (DyeColor) color;
    }

    /** A display's transformation (none: the identity until set). */
    public Transformation getTransformation() {
        Object set = props().get("transformation");
        return set != null ? (Transformation) set
                : new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    }

    /** Dropped items are for players to pick up. */
    public boolean canPlayerPickup() {
        return true;
    }

    /** A firework's meta: a fresh one until the plug-in sets its own. */
    public synchronized FireworkMeta getFireworkMeta() {
        if (firework == null) firework = (FireworkMeta) HostMeta.of(Material.FIREWORK_ROCKET);
        return firework;
    }

    public synchronized void setFireworkMeta(FireworkMeta meta) {
        firework = meta;
    }

    /** A firework goes off at once, and is gone. */
    public void detonate() {
        remove();
    }

    public boolean isValid() {
        return !removed && !dead;
    }

    public boolean isDead() {
        return removed || dead;
    }

    /** Takes the entity out of its world. */
    public void remove() {
        removed = true;
        host.players.forget(self);
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return teleport(to);
    }

    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    public void setRotation(float yaw, float pitch) {
        Location at = location.clone();
        at.setYaw(yaw);
        at.setPitch(pitch);
        location = at;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamage;
    }

    /** Kept by the host when damage is dealt. */
    void damaged(EntityDamageEvent event, Player by) {
        lastDamage = event;
        if (by != null) killer = by;
    }

    public Player getKiller() {
        return killer;
    }

    public CreatureSpawnEvent.SpawnReason getEntitySpawnReason() {
        return spawnReason;
    }

    void spawnReason(CreatureSpawnEvent.SpawnReason reason) {
        spawnReason = reason;
    }

    // --- living entities: health, attributes, potion effects ---

    public double getHealth() {
        return health;
    }

    /** As on a server: outside 0..max health is refused; reaching 0 kills the entity. */
    public void setHealth(double health) {
        double max = attribute(Attribute.MAX_HEALTH);
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + ", but was " + health);
        }
        boolean dies = health == 0 && this.health > 0 && !dead;
        this.health = health;
        if (dies) host.players.die((LivingEntity) self, null);
    }

    void health(double health) {
        this.health = health;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    double attribute(Attribute attribute) {
        Value value = attributes.get(attribute);
        return value == null ? 0 : value.base;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        synchronized (effects) {
            return new ArrayList<>(effects.values());
        }
    }

    public boolean addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            effects.put(effect.getType(), effect);
        }
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> effects) {
        effects.forEach(this::addPotionEffect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        synchronized (effects) {
            effects.remove(type);
        }
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.containsKey(type);
        }
    }

    void clearEffects() {
        synchronized (effects) {
            effects.clear();
        }
    }

    /** A projectile of that type leaving the eyes with that velocity, shot by this entity. */
    public <T extends org.bukkit.entity.Projectile> T launchProjectile(Class<? extends T> type, Vector velocity) {
        return host.players.spawn(getEyeLocation(), type, projectile -> {
            Stand.of(projectile).props().put("shooter", self);
            projectile.setVelocity(velocity);
        });
    }

    /** The first block (not air) on the line of sight, within {@code maxDistance}; null when none. */
    public Block getTargetBlockExact(int maxDistance) {
        return getTargetBlockExact(maxDistance, FluidCollisionMode.NEVER);
    }

    /** As {@link #getTargetBlockExact(int)}; water and lava stop the line only for ALWAYS. */
    public Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluids) {
        Hit hit = trace(maxDistance, fluids);
        return hit == null ? null : hit.block;
    }

    /** The face of the target block the line of sight enters through; null when none. */
    public BlockFace getTargetBlockFace(int maxDistance) {
        Hit hit = trace(maxDistance, FluidCollisionMode.NEVER);
        return hit == null ? null : hit.face;
    }

    /** The nearest other entity within half a block of the line of sight. */
    public Entity getTargetEntity(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        Entity best = null;
        double bestAlong = Double.MAX_VALUE;
        for (Entity other : host.players.entities(eye.getWorld())) {
            if (other == self) continue;
            Location at = other.getLocation().add(0, other.getHeight() / 2, 0);
            Vector to = at.toVector().subtract(eye.toVector());
            double along = to.getX() * dir.getX() + to.getY() * dir.getY() + to.getZ() * dir.getZ();
            if (along < 0 || along > maxDistance) continue;
            Vector off = to.clone().subtract(dir.clone().multiply(along));
            if (off.length() <= 0.5 + other.getHeight() / 2 && along < bestAlong) {
                best = other;
                bestAlong = along;
            }
        }
        return best;
    }

    private record Hit(Block block, BlockFace face) {
    }

    private Hit trace(int maxDistance, FluidCollisionMode fluids) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        World world = eye.getWorld();
        double x = eye.getX();
        double y = eye.getY();
        double z = eye.getZ();
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        for (int i = 0; i <= maxDistance * 20; i++) {
            x += step.getX();
            y += step.getY();
            z += step.getZ();
            int nx = (int) Math.floor(x);
            int ny = (int) Math.floor(y);
            int nz = (int) Math.floor(z);
            if (nx == bx && ny == by && nz == bz) continue;
            BlockFace face = nx != bx ? (nx > bx ? BlockFace.WEST : BlockFace.EAST)
                    : ny != by ? (ny > by ? BlockFace.DOWN : BlockFace.UP)
                    : (nz > bz ? BlockFace.NORTH : BlockFace.SOUTH);
            bx = nx;
            by = ny;
            bz = nz;
            Block block = world.getBlockAt(bx, by, bz);
            Material material = block.getType();
            boolean fluid = material == Material.WATER || material == Material.LAVA;
            if (!material.isAir() && (!fluid || fluids == FluidCollisionMode.ALWAYS)) return new Hit(block, face);
        }
        return null;
    }

    /** An attribute's base value; the stand-in has no modifiers, so the value is the base. */
    static final class Value implements AttributeInstance {

        private volatile double base;

        Value(double base) {
            this.base = base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
        }

        @Override
        public double getValue() {
            return base;
        }
    }

    @Override
    public String toString() {
        return type + "[" + id + "]";
    }

    /** Every plain value the plug-in set on this entity (custom name, AI, gravity...). */
    public Map<String, Object> props() {
        return Stand.of(self).props();
    }
}
