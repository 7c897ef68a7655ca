// Stand-in for Paper's org.bukkit.NamespacedKey: only the members NorsaRia calls.
package org.bukkit;

public class NamespacedKey {
}
