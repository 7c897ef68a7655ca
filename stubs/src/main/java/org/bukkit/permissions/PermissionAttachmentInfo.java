// Stand-in for Paper's org.bukkit.permissions.PermissionAttachmentInfo: only the members NorsaRia calls.
package org.bukkit.permissions;

/** One effective permission of a permissible: the node and its value. */
public final class PermissionAttachmentInfo {

    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return permission + "=" + value;
    }
}
