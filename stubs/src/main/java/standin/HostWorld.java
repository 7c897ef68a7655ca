// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * A flat world: bedrock at the bottom, dirt up to y 63, a grass block layer at y 64 and air above.
 * Changed blocks are kept in a map; every chunk counts as loaded. Entities live in the players part.
 */
public final class HostWorld implements Stand.Bound {

    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    public static final int GROUND = 64;

    private static final HostBlockData AIR = HostBlockData.of(HostBlockData.create(Material.AIR));
    private static final HostBlockData BEDROCK = HostBlockData.of(HostBlockData.create(Material.BEDROCK));
    private static final HostBlockData DIRT = HostBlockData.of(HostBlockData.create(Material.DIRT));
    private static final HostBlockData GRASS = HostBlockData.of(HostBlockData.create(Material.GRASS_BLOCK));

    private final Host host;
    private final String name;
    private final World.Environment environment;
    private final Biome biome;
    private final Map<Long, HostBlockData> blocks = new HashMap<>();
    private final Map<Long, HostTile> tiles = new HashMap<>();
    private final HostBorder border = new HostBorder();
    private World self;
    private Location spawn;
    private long time;
    private boolean storm;

    HostWorld(Host host, String name, World.Environment environment) {
        this.host = host;
        this.name = name;
        this.environment = environment;
        String biomeKey = switch (environment) {
            case NETHER -> "nether_wastes";
            case THE_END -> "the_end";
            default -> "plains";
        };
        NamespacedKey key = NamespacedKey.minecraft(biomeKey);
        this.biome = () -> key;
    }

    @Override
    public void bind(Object self) {
        this.self = (World) self;
        this.spawn = new Location(this.self, 0, GROUND + 1, 0);
        border.center = new Location(this.self, 0, 0, 0);
    }

    Host host() {
        return host;
    }

    /** The World object this backs. */
    public World world() {
        return self;
    }

    public String getName() {
        return name;
    }

    public World.Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    public int getSeaLevel() {
        return 63;
    }

    public boolean hasCeiling() {
        return environment == World.Environment.NETHER;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    /** The spawn is kept in whole-block coordinates, as a server keeps it. */
    public boolean setSpawnLocation(Location location) {
        spawn = new Location(self, location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                location.getYaw(), location.getPitch());
        return true;
    }

    // --- blocks

    private static long pos(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }

    /** The stored data at a position (the flat layout where nothing was changed); not a copy: never change it. */
    synchronized HostBlockData data(int x, int y, int z) {
        HostBlockData data = blocks.get(pos(x, y, z));
        if (data != null) return data;
        return y < MIN_HEIGHT || y >= MAX_HEIGHT || y > GROUND ? AIR
                : y == MIN_HEIGHT ? BEDROCK : y == GROUND ? GRASS : DIRT;
    }

    /** Sets a block's data (a copy is kept); its tile data goes when the type changes. */
    synchronized void set(int x, int y, int z, BlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        HostBlockData copy = HostBlockData.of(HostBlockData.of(data).copy());
        if (data(x, y, z).getMaterial() != copy.getMaterial()) tiles.remove(pos(x, y, z));
        blocks.put(pos(x, y, z), copy);
    }

    /** The tile data of a block whose type holds some (a container, a spawner); null for others. */
    synchronized HostTile tile(int x, int y, int z) {
        Material type = data(x, y, z).getMaterial();
        if (!HostTile.holds(type)) return null;
        return tiles.computeIfAbsent(pos(x, y, z), p -> new HostTile(type));
    }

    public Block getBlockAt(int x, int y, int z) {
        return HostBlock.of(this, x, y, z);
    }

    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            Material type = data(x, y, z).getMaterial();
            if (type.isAir()) continue;
            if (heightMap == HeightMap.WORLD_SURFACE) return y;
            if (heightMap == HeightMap.MOTION_BLOCKING_NO_LEAVES && type.name().endsWith("_LEAVES")) continue;
            // Height maps other than WORLD_SURFACE and MOTION_BLOCKING_NO_LEAVES all end at the
            // first solid, water or lava block, so OCEAN_FLOOR here stops at water, unlike on a
            // server.
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) return y;
        }
        return MIN_HEIGHT;
    }

    public int getHighestBlockYAt(int x, int z) {
        return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
    }

    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        return getBlockAt(x, getHighestBlockYAt(x, z, heightMap), z);
    }

    public Block getHighestBlockAt(int x, int z) {
        return getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
    }

    public Block getHighestBlockAt(Location location) {
        return getHighestBlockAt(location.getBlockX(), location.getBlockZ());
    }

    public Biome getBiome(int x, int y, int z) {
        // One biome for all positions, chosen by environment in the constructor; a server reads
        // the biome stored at each position.
        return biome;
    }

    // --- chunks and border

    public Chunk getChunkAt(int x, int z) {
        return Stand.of(Chunk.class, new HostChunk(this, x, z));
    }

    public boolean isChunkLoaded(int x, int z) {
        // Every chunk reports loaded, and getChunkAtAsync completes at once; a server answers
        // false for chunks it has not loaded and may finish the future later.
        return true;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    // --- time and weather

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.floorMod(time, 24000L);
    }

    /** Kept here, as Stand answers a bare {@code hasX()} by whether a value was set (thunder and weather durations it keeps). */
    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    // --- entities (kept by the players part)

    public List<Entity> getEntities() {
        return host.players.entities(self);
    }

    public List<Player> getPlayers() {
        return filter(Player.class, e -> true);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return filter(type, e -> true);
    }

    public Collection<Entity> getEntitiesByClasses(Class<?>... types) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            for (Class<?> type : types) {
                if (type.isInstance(e)) {
                    found.add(e);
                    break;
                }
            }
        }
        return found;
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        // An entity counts when its location lies within x, y and z of at on each axis; a server
        // tests the entity's bounding box against that box, so an entity whose edge reaches in is
        // found there but not here.
        return filter(Entity.class, e -> {
            Location l = e.getLocation();
            return Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y
                    && Math.abs(l.getZ() - at.getZ()) <= z;
        });
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        // Only the entity's location point is tested; a server tests its bounding box for overlap.
        return filter(Entity.class, e -> box.contains(e.getLocation().toVector()));
    }

    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location at, double radius) {
        List<T> found = new ArrayList<>();
        for (Entity e : getNearbyEntities(at, radius, radius, radius)) {
            if (type.isInstance(e)) found.add(type.cast(e));
        }
        return found;
    }

    public Collection<LivingEntity> getNearbyLivingEntities(Location at, double radius) {
        return getNearbyEntitiesByType(LivingEntity.class, at, radius);
    }

    public Collection<LivingEntity> getNearbyLivingEntities(Location at, double radius, Predicate<? super LivingEntity> filter) {
        List<LivingEntity> found = new ArrayList<>(getNearbyLivingEntities(at, radius));
        found.removeIf(e -> !filter.test(e));
        return found;
    }

    public Collection<Player> getNearbyPlayers(Location at, double radius) {
        return getNearbyEntitiesByType(Player.class, at, radius);
    }

    private <T> List<T> filter(Class<T> type, Predicate<Entity> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (type.isInstance(e) && test.test(e)) found.add(type.cast(e));
        }
        return found;
    }

    // --- spawning (the players part makes the entities)

    public <T extends Entity> T spawn(Location at, Class<T> type) {
        return spawn(at, type, null);
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> function) {
        return host.players.spawn(here(at), type, function);
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, CreatureSpawnEvent.SpawnReason reason,
            Consumer<? super T> function) {
        return host.players.spawn(here(at), type, reason, function);
    }

    public Entity spawnEntity(Location at, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        return spawnEntity(at, type, reason, null);
    }

    public Entity spawnEntity(Location at, EntityType type, CreatureSpawnEvent.SpawnReason reason,
            Consumer<? super Entity> function) {
        return host.players.spawn(here(at), type, reason, function == null ? null : function::accept);
    }

    public Item dropItem(Location at, ItemStack stack, Consumer<? super Item> function) {
        return spawn(at, Item.class, item -> {
            item.setItemStack(stack.clone());
            if (function != null) function.accept(item);
        });
    }

    public Item dropItemNaturally(Location at, ItemStack stack) {
        // Same as dropItem here; a server first moves a naturally dropped item by a small random
        // offset.
        return dropItem(at, stack, null);
    }

    public Item dropItemNaturally(Location at, ItemStack stack, Consumer<? super Item> function) {
        return dropItem(at, stack, function);
    }

    public LightningStrike strikeLightning(Location at) {
        return spawn(at, LightningStrike.class);
    }

    public LightningStrike strikeLightningEffect(Location at) {
        // Spawns the same entity as strikeLightning; a server's effect strike is visual only and
        // does no damage or fire.
        return spawn(at, LightningStrike.class);
    }

    private Location here(Location at) {
        Location l = at.clone();
        l.setWorld(self);
        return l;
    }

    /** Chunk-sized part of {@link #getEntities()}. */
    List<Entity> entitiesIn(int chunkX, int chunkZ) {
        return filter(Entity.class, e -> e.getLocation().getBlockX() >> 4 == chunkX
                && e.getLocation().getBlockZ() >> 4 == chunkZ);
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }

    /** The world's square border, centred on 0, 0 and as wide as a server's default. */
    private static final class HostBorder implements WorldBorder {

        private final double size = 5.9999968E7;
        private Location center;

        @Override
        public double getSize() {
            return size;
        }

        @Override
        public Location getCenter() {
            return center.clone();
        }
    }
}
