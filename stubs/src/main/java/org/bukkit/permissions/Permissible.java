// Stand-in for Paper's org.bukkit.permissions.Permissible: only the members NorsaRia calls.
package org.bukkit.permissions;

public interface Permissible {
}
