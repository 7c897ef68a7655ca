// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** One block position of a {@link HostWorld}; equal to any other of the same world and coordinates. */
public final class HostBlock {

    /** What a block drops when it is not itself: the ground it turns into, or a crop's produce. */
    private static final java.util.Map<Material, Material> DROPS = java.util.Map.of(
            Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.COBBLESTONE,
            Material.CARROTS, Material.CARROT, Material.POTATOES, Material.POTATO);

    private final HostWorld world;
    private final int x;
    private final int y;
    private final int z;

    private HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static Block of(HostWorld world, int x, int y, int z) {
        return Stand.of(Block.class, new HostBlock(world, x, y, z));
    }

    HostWorld host() {
        return world;
    }

    public World getWorld() {
        return world.world();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world.world(), x, y, z);
    }

    public Material getType() {
        return world.data(x, y, z).getMaterial();
    }

    public void setType(Material type) {
        setBlockData(HostBlockData.create(type));
    }

    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    public BlockData getBlockData() {
        return world.data(x, y, z).copy();
    }

    public void setBlockData(BlockData data) {
        world.set(x, y, z, data);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        setBlockData(data);
    }

    public BlockState getState() {
        return HostBlockState.of(this, HostBlock.of(world, x, y, z));
    }

    public BlockState getState(boolean useSnapshot) {
        return getState();
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return of(world, x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    /** Whether a player can walk through it: not solid (air, plants, fluids...). */
    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isReplaceable() {
        Material type = getType();
        return type.isAir() || isLiquid() || type == Material.SHORT_GRASS || type == Material.TALL_GRASS
                || type == Material.FERN || type == Material.SNOW;
    }

    /** Whether the tool is the kind that mines this block (any tool for blocks no tool is needed for). */
    public boolean isPreferredTool(ItemStack tool) {
        Material type = getType();
        String name = tool == null ? "" : tool.getType().name();
        if (Tag.MINEABLE_PICKAXE.isTagged(type)) return name.endsWith("_PICKAXE");
        if (Tag.MINEABLE_SHOVEL.isTagged(type)) return name.endsWith("_SHOVEL");
        if (Tag.MINEABLE_AXE.isTagged(type)) return name.endsWith("_AXE");
        if (Tag.MINEABLE_HOE.isTagged(type)) return name.endsWith("_HOE");
        return true;
    }

    /** The block's own item (or its ground or produce); a ripe crop adds its seed; leaves, spawners and air drop nothing. */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        Material type = getType();
        List<ItemStack> drops = new ArrayList<>();
        if (type.isAir() || isLiquid() || Tag.LEAVES.isTagged(type) || type == Material.SPAWNER || type.getHardness() < 0) return drops;
        BlockData data = getBlockData();
        boolean ripe = data instanceof Ageable age && age.getAge() >= age.getMaximumAge();
        if (type == Material.WHEAT || type == Material.BEETROOTS) {
            if (ripe) drops.add(new ItemStack(type == Material.WHEAT ? Material.WHEAT : Material.BEETROOT));
            drops.add(new ItemStack(type == Material.WHEAT ? Material.WHEAT_SEEDS : Material.BEETROOT_SEEDS));
            return drops;
        }
        Material drop = DROPS.getOrDefault(type, type);
        if (drop.isItem()) drops.add(new ItemStack(drop));
        return drops;
    }

    /** Drops the block's items at its centre and turns it to air. */
    public boolean breakNaturally(boolean triggerEffect) {
        if (getType().isAir()) return false;
        Collection<ItemStack> drops = getDrops(null, null);
        setType(Material.AIR);
        Location centre = getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack drop : drops) getWorld().dropItemNaturally(centre, drop);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return Stand.backing(o) instanceof HostBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (world.getName().hashCode() * 31 + x) * 31 * 31 + y * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
