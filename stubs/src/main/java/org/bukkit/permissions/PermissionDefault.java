// Stand-in for Paper's org.bukkit.permissions.PermissionDefault: only the members NorsaRia calls.
package org.bukkit.permissions;

public enum PermissionDefault {
}
