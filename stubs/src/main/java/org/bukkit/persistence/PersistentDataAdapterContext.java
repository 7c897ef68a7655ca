// Stand-in for Paper's org.bukkit.persistence.PersistentDataAdapterContext: only the members NorsaRia calls.
package org.bukkit.persistence;

/** Handed to a {@link PersistentDataType} while it converts a value. */
public interface PersistentDataAdapterContext {
}
