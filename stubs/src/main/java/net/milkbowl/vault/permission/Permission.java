// Stand-in for Vault's net.milkbowl.vault.permission.Permission: only the members NorsaRia calls.
package net.milkbowl.vault.permission;

public abstract class Permission {
}
