// Stand-in for Paper's org.bukkit.World: only the members NorsaRia calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.audience.Audience;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** A world: its blocks, chunks, entities, weather and time; as an audience it reaches no one here. */
public interface World extends WorldInfo, Audience {

    /** The kind of dimension a world is. */
    enum Environment {
        /**
         * These constants carry no numeric id in this stub, unlike Bukkit, where each one has an
         * id that getId returns.
         */
        NORMAL, NETHER, THE_END, CUSTOM
    }

    Environment getEnvironment();

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    int getSeaLevel();

    boolean hasCeiling();

    Block getBlockAt(int x, int y, int z);

    Block getHighestBlockAt(int x, int z);

    Block getHighestBlockAt(Location location);

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    Biome getBiome(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    WorldBorder getWorldBorder();

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean storm);

    void setThundering(boolean thundering);

    void setWeatherDuration(int ticks);

    void setClearWeatherDuration(int ticks);

    List<Player> getPlayers();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    Collection<Entity> getEntitiesByClasses(Class<?>... types);

    Collection<Entity> getNearbyEntities(BoundingBox box);

    <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location, double radius);

    Collection<LivingEntity> getNearbyLivingEntities(Location location, double radius);

    Collection<LivingEntity> getNearbyLivingEntities(Location location, double radius, Predicate<? super LivingEntity> filter);

    Collection<Player> getNearbyPlayers(Location location, double radius);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    <T extends Entity> T spawn(Location location, Class<T> type, CreatureSpawnEvent.SpawnReason reason,
            Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason);

    Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason,
            Consumer<? super Entity> function);

    Item dropItem(Location location, ItemStack item, Consumer<? super Item> function);

    Item dropItemNaturally(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item, Consumer<? super Item> function);

    LightningStrike strikeLightning(Location location);

    LightningStrike strikeLightningEffect(Location location);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);
}
