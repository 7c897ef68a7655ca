package com.norsaria.compat;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/** Stations through the older HumanEntity open methods; these cannot set a title. */
final class LegacyStations implements StationBridge {

    @Override
    @SuppressWarnings("deprecation")
    public boolean open(Player player, String station, Component title) {
        // A null location opens a station at the player; force skips the block check.
        InventoryView view = switch (station) {
            case "craft" -> player.openWorkbench(null, true);
            case "anvil" -> player.openAnvil(null, true);
            case "smithing" -> player.openSmithingTable(null, true);
            case "stonecutter" -> player.openStonecutter(null, true);
            case "grindstone" -> player.openGrindstone(null, true);
            case "loom" -> player.openLoom(null, true);
            case "cartography" -> player.openCartographyTable(null, true);
            default -> null;
        };
        return view != null;
    }

    @Override
    public boolean titles() {
        return false;
    }
}
