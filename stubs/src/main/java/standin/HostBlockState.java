// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Lidded;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A block's state: a copy of its type and data taken when asked for, written back by {@code update}.
 * A container's inventory and lid are the block's own (live); a spawner's settings are kept in the
 * state's property map and written back by {@code update}.
 */
public final class HostBlockState implements Stand.Bound {

    private final HostBlock block;
    private final Block blockObject;
    private final HostTile tile;
    private BlockData data;
    private BlockState self;

    private HostBlockState(HostBlock block, Block blockObject) {
        this.block = block;
        this.blockObject = blockObject;
        this.data = block.getBlockData();
        this.tile = block.host().tile(block.getX(), block.getY(), block.getZ());
    }

    static BlockState of(HostBlock block, Block blockObject) {
        HostBlockState state = new HostBlockState(block, blockObject);
        return (BlockState) Stand.ofTypes(types(state.data.getMaterial()), state);
    }

    private static Class<?>[] types(Material type) {
        List<Class<?>> types = new ArrayList<>();
        String n = type.name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) types.add(Chest.class);
        if (n.equals("BARREL") || n.endsWith("SHULKER_BOX")) types.add(Lidded.class);
        if (HostTile.inventoryType(type) != null) types.add(Container.class);
        if (type == Material.SPAWNER) types.add(CreatureSpawner.class);
        if (HostTile.holds(type)) types.add(TileState.class);
        types.add(BlockState.class);
        return types.toArray(new Class<?>[0]);
    }

    @Override
    public void bind(Object self) {
        this.self = (BlockState) self;
        if (tile != null) Stand.of(self).props().putAll(tile.props);
    }

    public Block getBlock() {
        return blockObject;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    /** Writes the type, data and tile settings back; without force only while the block keeps its type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data);
        HostTile now = block.host().tile(block.getX(), block.getY(), block.getZ());
        if (now != null && tile != null && now.type == tile.type) now.props.putAll(Stand.of(self).props());
        return true;
    }

    // Container and Lidded: the block's own inventory (made by the items part on first use) and lid
    public Inventory getInventory() {
        InventoryType type = tile == null ? null : HostTile.inventoryType(tile.type);
        if (type == null) return null;
        synchronized (tile) {
            if (tile.inventory == null) {
                tile.inventory = block.host().host().items.inventory((InventoryHolder) self, type,
                        type.getDefaultSize(), null, getLocation());
            }
            return tile.inventory;
        }
    }

    public void open() {
        if (tile != null) tile.open = true;
    }

    public void close() {
        if (tile != null) tile.open = false;
    }

    @Override
    public String toString() {
        return "BlockState{" + block + ",data=" + data.getAsString() + "}";
    }
}
