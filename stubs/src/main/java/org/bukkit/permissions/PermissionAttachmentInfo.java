// Stand-in for Paper's org.bukkit.permissions.PermissionAttachmentInfo: only the members NorsaRia calls.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
}
