// Stand-in for Paper's org.bukkit.Tag: only the members NorsaRia calls.
package org.bukkit;

import java.util.Set;

import standin.HostTag;

/** A named group of things, e.g. {@code minecraft:logs}. */
public interface Tag<T> extends Keyed {

    String REGISTRY_BLOCKS = "blocks";

    Tag<Material> BEDS = HostTag.blocks("beds");
    Tag<Material> LEAVES = HostTag.blocks("leaves");
    Tag<Material> LOGS = HostTag.blocks("logs");
    Tag<Material> MINEABLE_AXE = HostTag.blocks("mineable/axe");
    Tag<Material> MINEABLE_HOE = HostTag.blocks("mineable/hoe");
    Tag<Material> MINEABLE_PICKAXE = HostTag.blocks("mineable/pickaxe");
    Tag<Material> MINEABLE_SHOVEL = HostTag.blocks("mineable/shovel");
    Tag<Material> PRESSURE_PLATES = HostTag.blocks("pressure_plates");

    boolean isTagged(T item);

    Set<T> getValues();
}
