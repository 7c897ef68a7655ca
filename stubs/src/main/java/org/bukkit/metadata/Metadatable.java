// Stand-in for Paper's org.bukkit.metadata.Metadatable: only the members NorsaRia calls.
package org.bukkit.metadata;

import java.util.List;

import org.bukkit.plugin.Plugin;

import standin.Host;

/**
 * Something plug-ins can attach values to by key. The members keep the values in the host,
 * per object, so an entity or block needs no code of its own for them.
 */
public interface Metadatable {

    /** Every plug-in's value under the key (empty when none). */
    default List<MetadataValue> getMetadata(String key) {
        return Host.current().plugins.metadata(this).get(key);
    }

    default boolean hasMetadata(String key) {
        return Host.current().plugins.metadata(this).has(key);
    }

    /** Sets the owning plug-in's value under the key, replacing its earlier one. */
    default void setMetadata(String key, MetadataValue value) {
        Host.current().plugins.metadata(this).set(key, value);
    }

    default void removeMetadata(String key, Plugin owningPlugin) {
        Host.current().plugins.metadata(this).remove(key, owningPlugin);
    }
}
