// Stand-in for Paper's org.bukkit.Bukkit: only the members NorsaRia calls.
package org.bukkit;

public class Bukkit {
}
