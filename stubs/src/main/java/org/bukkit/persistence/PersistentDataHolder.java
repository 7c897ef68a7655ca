// Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder: only the members NorsaRia calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
}
