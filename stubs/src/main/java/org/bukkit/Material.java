// Stand-in for Paper's org.bukkit.Material: only the members NorsaRia calls.
package org.bukkit;

public enum Material {
}
