// Stand-in for Paper's org.bukkit.permissions.PermissionAttachment: only the members NorsaRia calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Permissions a plug-in sets on one permissible. */
public class PermissionAttachment {

    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    /** The nodes this attachment sets, lower-cased, in the order they were set. */
    public Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }
}
