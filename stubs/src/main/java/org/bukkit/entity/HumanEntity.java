// Stand-in for Paper's org.bukkit.entity.HumanEntity: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human: inventories, the open view, the game mode. */
public interface HumanEntity extends LivingEntity {

    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void openInventory(InventoryView view);

    void closeInventory();

    InventoryView openWorkbench(Location location, boolean force);

    InventoryView openAnvil(Location location, boolean force);

    InventoryView openSmithingTable(Location location, boolean force);

    InventoryView openStonecutter(Location location, boolean force);

    InventoryView openGrindstone(Location location, boolean force);

    InventoryView openLoom(Location location, boolean force);

    InventoryView openCartographyTable(Location location, boolean force);

    void setItemOnCursor(ItemStack item);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    void setCooldown(Material material, int ticks);
}
