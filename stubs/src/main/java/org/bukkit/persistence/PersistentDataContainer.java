// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer: only the members NorsaRia calls.
package org.bukkit.persistence;

public interface PersistentDataContainer {
}
