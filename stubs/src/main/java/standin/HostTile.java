// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/** What a container or spawner block holds besides its type: items, spawner settings, an open lid. */
final class HostTile {

    final Material type;
    /** Values the block's state keeps for it (a spawner's type and delays...), by property name. */
    final Map<String, Object> props = new HashMap<>();
    Inventory inventory;
    boolean open;

    HostTile(Material type) {
        this.type = type;
        if (type == Material.SPAWNER) {
            props.put("delay", 20);
            props.put("minSpawnDelay", 200);
            props.put("maxSpawnDelay", 800);
            props.put("spawnCount", 4);
            props.put("maxNearbyEntities", 6);
            props.put("requiredPlayerRange", 16);
            props.put("spawnRange", 4);
        }
    }

    /** Whether blocks of {@code type} hold tile data. */
    static boolean holds(Material type) {
        return type == Material.SPAWNER || inventoryType(type) != null;
    }

    /** The inventory of a container type; null for what holds no items. */
    static InventoryType inventoryType(Material type) {
        return switch (type.name()) {
            case "CHEST", "TRAPPED_CHEST" -> InventoryType.CHEST;
            case "BREWING_STAND" -> InventoryType.BREWING;
            case "BARREL", "DISPENSER", "DROPPER", "HOPPER", "FURNACE", "BLAST_FURNACE", "SMOKER" ->
                    InventoryType.valueOf(type.name());
            default -> type.name().endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX : null;
        };
    }
}
