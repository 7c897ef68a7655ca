// Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder: only the members NorsaRia calls.
package org.bukkit.persistence;

/** Something that carries a {@link PersistentDataContainer}. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
