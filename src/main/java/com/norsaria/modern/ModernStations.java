/*
 * Opens virtual crafting-station menus by mapping a station name to a Paper MenuType builder. An
 * unknown name returns false without opening anything. Otherwise the view is placed at the
 * player's location with reachability checks off, so no real block is needed. titles reports that
 * custom titles are supported.
 */
package com.norsaria.modern;

import com.norsaria.compat.StationBridge;

import org.bukkit.entity.Player;

/** Virtual crafting stations with custom inventory titles. */
public final class ModernStations implements StationBridge {

    @Override
    public boolean open(Player player, String station, net.kyori.adventure.text.Component title) {
        org.bukkit.inventory.view.builder.LocationInventoryViewBuilder<? extends org.bukkit.inventory.InventoryView> builder = switch (station) {
            case "craft" -> org.bukkit.inventory.MenuType.CRAFTING.builder();
            case "anvil" -> org.bukkit.inventory.MenuType.ANVIL.builder();
            case "smithing" -> org.bukkit.inventory.MenuType.SMITHING.builder();
            case "stonecutter" -> org.bukkit.inventory.MenuType.STONECUTTER.builder();
            case "grindstone" -> org.bukkit.inventory.MenuType.GRINDSTONE.builder();
            case "loom" -> org.bukkit.inventory.MenuType.LOOM.builder();
            case "cartography" -> org.bukkit.inventory.MenuType.CARTOGRAPHY_TABLE.builder();
            default -> null;
        };
        if (builder == null) {
            return false;
        }
        // The settings go on a copy, so builder itself is left unchanged. A null title keeps the
        // menu's default title.
        org.bukkit.inventory.view.builder.LocationInventoryViewBuilder<? extends org.bukkit.inventory.InventoryView> view =
                builder.copy().checkReachable(false).location(player.getLocation());
        if (title != null) {
            view.title(title);
        }
        player.openInventory(view.build(player));
        return true;
    }

    @Override
    public boolean titles() {
        return true;
    }
}
