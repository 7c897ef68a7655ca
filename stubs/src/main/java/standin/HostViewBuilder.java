// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

/** Builds the view of a station menu (crafting table, anvil...) with a fresh, empty inventory of its type. */
public final class HostViewBuilder implements LocationInventoryViewBuilder<InventoryView> {

    private final InventoryType type;
    private Component title;
    private Location location;

    public HostViewBuilder(InventoryType type, Component title) {
        this.type = type;
        this.title = title;
    }

    @Override
    public LocationInventoryViewBuilder<InventoryView> copy() {
        HostViewBuilder copy = new HostViewBuilder(type, title);
        copy.location = location;
        return copy;
    }

    /** Nothing here walks away from a station, so reach is never checked. */
    @Override
    public LocationInventoryViewBuilder<InventoryView> checkReachable(boolean check) {
        return this;
    }

    @Override
    public LocationInventoryViewBuilder<InventoryView> location(Location location) {
        this.location = location;
        return this;
    }

    @Override
    public LocationInventoryViewBuilder<InventoryView> title(Component title) {
        this.title = title;
        return this;
    }

    @Override
    public InventoryView build(HumanEntity player) {
        Items items = Host.current().items;
        return items.view(player, items.inventory(null, type, type.getDefaultSize(), title, location), title);
    }
}
