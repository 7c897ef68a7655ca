// Stand-in for Paper's org.bukkit.permissions.Permission: only the members NorsaRia calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;

/** A registered permission node with its default and its children. */
public class Permission {

    /** The default of a node nobody registered. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue;

    public Permission(String name) {
        this(name, DEFAULT_PERMISSION);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(PermissionDefault value) {
        if (value == null) throw new IllegalArgumentException("Default value cannot be null");
        defaultValue = value;
    }

    /** The child nodes this one sets (true) or unsets (false) on whoever holds it; mutable. */
    public Map<String, Boolean> getChildren() {
        return children;
    }

    /**
     * Makes this node a child of {@code name} (registering that node when unknown), so holders of
     * the parent get this one as {@code value}. Returns the parent.
     */
    public Permission addParent(String name, boolean value) {
        String key = name.toLowerCase(Locale.ROOT);
        Permission parent = Bukkit.getPluginManager().getPermission(key);
        if (parent == null) {
            parent = new Permission(key);
            Bukkit.getPluginManager().addPermission(parent);
        }
        parent.getChildren().put(getName(), value);
        return parent;
    }

    @Override
    public String toString() {
        return "Permission(" + name + ", " + defaultValue + ", " + children + ")";
    }
}
