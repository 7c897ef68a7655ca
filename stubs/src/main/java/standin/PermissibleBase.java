// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/**
 * The permissions of one permissible (a player, the console): its attachments, and the effective
 * nodes worked out on every check from the op flag, the registered permissions' defaults and
 * children, then the attachments in the order they were added.
 */
public final class PermissibleBase {

    private final Permissible owner;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    PermissibleBase(Permissible owner) {
        this.owner = owner;
    }

    /** The permissions of {@code permissible} (kept by the running host). */
    public static PermissibleBase of(Permissible permissible) {
        return Host.current().plugins.permissible(permissible);
    }

    /** A set node's value; else the registered node's default; else ops only. */
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        PermissionAttachmentInfo info = effective().get(node);
        if (info != null) return info.getValue();
        Permission registered = Host.current().plugins.getPermission(node);
        return (registered == null ? Permission.DEFAULT_PERMISSION : registered.getDefault()).getValue(owner.isOp());
    }

    public synchronized PermissionAttachment addAttachment(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    public synchronized void removeAttachment(PermissionAttachment attachment) {
        if (attachment == null) throw new IllegalArgumentException("Attachment cannot be null");
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + owner);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return new LinkedHashSet<>(effective().values());
    }

    private synchronized Map<String, PermissionAttachmentInfo> effective() {
        Map<String, PermissionAttachmentInfo> nodes = new LinkedHashMap<>();
        boolean op = owner.isOp();
        for (Permission permission : Host.current().plugins.permissions()) {
            if (permission.getDefault().getValue(op)) set(nodes, permission.getName(), true, new HashSet<>());
        }
        for (PermissionAttachment attachment : attachments) {
            attachment.getPermissions().forEach((node, value) -> set(nodes, node, value, new HashSet<>()));
        }
        return nodes;
    }

    /** Sets a node and, through the registered node's children, every child: as given when the node is true, inverted when false. */
    private void set(Map<String, PermissionAttachmentInfo> nodes, String name, boolean value, Set<String> path) {
        String node = name.toLowerCase(Locale.ROOT);
        nodes.put(node, new PermissionAttachmentInfo(node, value));
        Permission registered = Host.current().plugins.getPermission(node);
        if (registered == null || !path.add(node)) return;
        registered.getChildren().forEach((child, childValue) -> set(nodes, child, value == childValue, path));
        path.remove(node);
    }
}
