// Stand-in for Paper's org.bukkit.permissions.PermissionDefault: only the members NorsaRia calls.
package org.bukkit.permissions;

/** Who holds a permission nobody set: everyone, nobody, ops or non-ops. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether a holder with this op status has the permission by default. */
    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
