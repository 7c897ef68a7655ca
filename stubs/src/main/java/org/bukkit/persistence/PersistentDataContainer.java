// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer: only the members NorsaRia calls.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Values kept under namespaced keys on an item, entity or block. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when absent; throws IllegalArgumentException when it is kept as another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
