// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: only the members NorsaRia calls.
package org.bukkit.persistence;

public interface PersistentDataType {
}
