// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's view, behind the {@link InventoryView} proxy: a top inventory over the player's own.
 * Raw slots count the top first, then the player's storage 9-35 and hotbar 0-8; the player's own
 * view (a crafting grid on top) numbers them as a server does: 0-4 the grid, 5-8 the armour from the
 * helmet down, 9-35 the storage, 36-44 the hotbar, 45 the off hand.
 */
public final class HostView {

    private final Items items;
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private final Component title;

    HostView(Items items, HumanEntity player, Inventory top, PlayerInventory bottom, Component title) {
        this.items = items;
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    private boolean own() {
        return top.getType() == InventoryType.CRAFTING;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public InventoryType getType() {
        return top.getType();
    }

    public Component title() {
        return title;
    }

    public int countSlots() {
        return own() ? 46 : top.getSize() + 36;
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < (own() ? 5 : top.getSize()) ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        if (getInventory(rawSlot) != bottom) return rawSlot;
        if (own()) {
            if (rawSlot < 9) return 39 - (rawSlot - 5);
            if (rawSlot < 36) return rawSlot;
            return rawSlot < 45 ? rawSlot - 36 : 40;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    public void close() {
        items.close(player);
    }
}
