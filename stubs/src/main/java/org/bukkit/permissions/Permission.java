// Stand-in for Paper's org.bukkit.permissions.Permission: only the members NorsaRia calls.
package org.bukkit.permissions;

public class Permission {
}
