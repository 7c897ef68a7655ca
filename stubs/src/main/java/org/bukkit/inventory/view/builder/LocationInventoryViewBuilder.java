// Stand-in for Paper's org.bukkit.inventory.view.builder.LocationInventoryViewBuilder: only the members NorsaRia calls.
package org.bukkit.inventory.view.builder;

public interface LocationInventoryViewBuilder {
}
