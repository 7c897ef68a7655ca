// Stand-in for Paper's org.bukkit.inventory.MenuType: only the members NorsaRia calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

import standin.HostViewBuilder;

/** A kind of menu the server can open on its own (crafting and other stations). */
public final class MenuType {

    public static final MenuType CRAFTING = new MenuType(InventoryType.WORKBENCH, "Crafting");
    public static final MenuType ANVIL = new MenuType(InventoryType.ANVIL, "Repair & Name");
    public static final MenuType SMITHING = new MenuType(InventoryType.SMITHING, "Upgrade Gear");
    public static final MenuType STONECUTTER = new MenuType(InventoryType.STONECUTTER, "Stonecutter");
    public static final MenuType GRINDSTONE = new MenuType(InventoryType.GRINDSTONE, "Repair & Disenchant");
    public static final MenuType LOOM = new MenuType(InventoryType.LOOM, "Loom");
    public static final MenuType CARTOGRAPHY_TABLE = new MenuType(InventoryType.CARTOGRAPHY, "Cartography Table");

    private final InventoryType type;
    private final Component title;

    private MenuType(InventoryType type, String title) {
        this.type = type;
        this.title = Component.text(title);
    }

    /**
     * Every type here gives a plain InventoryView builder, not the menu-specific view type Paper's
     * typed menus give.
     */
    public LocationInventoryViewBuilder<InventoryView> builder() {
        return new HostViewBuilder(type, title);
    }
}
