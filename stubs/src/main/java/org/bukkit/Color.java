// Stand-in for Paper's org.bukkit.Color: only the members NorsaRia calls.
package org.bukkit;

public class Color {
}
