// Stand-in for Paper's org.bukkit.Keyed: only the members NorsaRia calls.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {

    NamespacedKey getKey();
}
