// Stand-in for Paper's org.bukkit.permissions.Permissible: only the members NorsaRia calls.
package org.bukkit.permissions;

import java.util.Set;

import org.bukkit.plugin.Plugin;

import standin.PermissibleBase;

/**
 * Something that holds permissions. The members answer from the host's {@link PermissibleBase}
 * for this object (op flag, attachments, the registered permissions' defaults and children),
 * so a player or the console needs no code of its own for them.
 */
public interface Permissible extends ServerOperator {

    default boolean hasPermission(String name) {
        return PermissibleBase.of(this).hasPermission(name);
    }

    default PermissionAttachment addAttachment(Plugin plugin) {
        return PermissibleBase.of(this).addAttachment(plugin);
    }

    /** Throws IllegalArgumentException when the attachment is not on this permissible. */
    default void removeAttachment(PermissionAttachment attachment) {
        PermissibleBase.of(this).removeAttachment(attachment);
    }

    /** Nothing to do here: the host works the effective permissions out on every check. */
    default void recalculatePermissions() {
    }

    default Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return PermissibleBase.of(this).getEffectivePermissions();
    }
}
