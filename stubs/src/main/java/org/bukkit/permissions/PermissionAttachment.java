// Stand-in for Paper's org.bukkit.permissions.PermissionAttachment: only the members NorsaRia calls.
package org.bukkit.permissions;

public class PermissionAttachment {
}
