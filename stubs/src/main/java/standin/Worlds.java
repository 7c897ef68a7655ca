// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The host's part for worlds: the flat world "world" (and any world a test makes), its blocks,
 * block data and tags, and the players' block actions (break, place, use).
 */
public final class Worlds {

    private final Host host;
    private final Map<String, World> worlds = new LinkedHashMap<>();

    Worlds(Host host) {
        this.host = host;
        create("world", World.Environment.NORMAL);
    }

    /** Makes another flat world (a server makes worlds only when asked; the plug-in never does). */
    public synchronized World create(String name, World.Environment environment) {
        if (worlds.containsKey(name)) throw new IllegalArgumentException("World " + name + " exists");
        World world = Stand.of(World.class, new HostWorld(host, name, environment));
        worlds.put(name, world);
        return world;
    }

    /** The first world, "world". */
    public synchronized World main() {
        return worlds.values().iterator().next();
    }

    // --- Server members

    public synchronized World getWorld(String name) {
        return worlds.get(name);
    }

    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public BlockData createBlockData(String data) {
        return HostBlockData.parse(data);
    }

    public BlockData createBlockData(Material material) {
        return HostBlockData.create(material);
    }

    @SuppressWarnings("unchecked")
    public <T> Tag<T> getTag(String registry, NamespacedKey key, Class<T> type) {
        return type == Material.class ? (Tag<T>) HostTag.find(registry, key) : null;
    }

    // --- players' block actions

    /**
     * A player breaks a block: BlockBreakEvent, then (unless cancelled) it turns to air and drops its
     * items (none in creative); answers whether it broke.
     */
    public boolean breakBlock(Player player, Block block) {
        if (block.getType().isAir()) return false;
        BlockBreakEvent event = host.events.call(new BlockBreakEvent(block, player));
        if (event.isCancelled()) return false;
        boolean drops = event.isDropItems() && player.getGameMode() != GameMode.CREATIVE;
        Collection<ItemStack> items = drops ? block.getDrops(player.getInventory().getItemInMainHand(), player) : List.of();
        block.setType(Material.AIR);
        Location centre = block.getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack item : items) block.getWorld().dropItemNaturally(centre, item);
        return true;
    }

    /**
     * A player places a block of {@code type} (from the main hand when it holds that type, which then
     * loses one outside creative): the block changes, BlockPlaceEvent fires, and a cancelled or
     * refused placement puts the old block back.
     */
    public void place(Player player, Block block, Material type) {
        BlockState replaced = block.getState();
        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean fromHand = hand != null && hand.getType() == type;
        ItemStack item = fromHand ? hand : new ItemStack(type);
        block.setType(type);
        BlockPlaceEvent event = host.events.call(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN),
                item, player, true, EquipmentSlot.HAND));
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
            return;
        }
        if (fromHand && player.getGameMode() != GameMode.CREATIVE) {
            player.getInventory().setItemInMainHand(hand.getAmount() > 1 ? hand.asQuantity(hand.getAmount() - 1) : null);
        }
    }

    /**
     * The spawner at {@code block} spawns one of its mobs on top of it: SpawnerSpawnEvent before the mob
     * enters the world (a cancelled one keeps it out), then its CreatureSpawnEvent with reason SPAWNER.
     */
    public Entity spawnerSpawn(Block block) {
        if (!(block.getState() instanceof CreatureSpawner spawner) || spawner.getSpawnedType() == null) {
            throw new IllegalArgumentException("No spawner with a mob at " + block.getX() + " " + block.getY() + " " + block.getZ() + ".");
        }
        boolean[] cancelled = {false};
        Entity mob = host.players.spawn(block.getLocation().add(0.5, 1, 0.5), spawner.getSpawnedType(),
                CreatureSpawnEvent.SpawnReason.SPAWNER,
                e -> cancelled[0] = host.events.call(new SpawnerSpawnEvent(e, spawner)).isCancelled());
        if (cancelled[0]) mob.remove();
        return mob;
    }

    /** A player right-clicks a block: PlayerInteractEvent, then a container opens unless the block use is denied. */
    public void use(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = host.events.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                hand == null || hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND));
        if (event.useInteractedBlock() == Event.Result.DENY) return;
        if (block.getState() instanceof Container container && container.getInventory() != null) {
            player.openInventory(container.getInventory());
        }
    }

    /** A player left-clicks a block: PlayerInteractEvent LEFT_CLICK_BLOCK (breaking it is {@link #breakBlock}). */
    public void hit(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        host.events.call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK,
                hand == null || hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND));
    }
}
