// Stand-in for Paper's org.bukkit.metadata.MetadataValue: only the members NorsaRia calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value a plug-in attached to an entity or block. */
public interface MetadataValue {

    boolean asBoolean();

    Plugin getOwningPlugin();
}
