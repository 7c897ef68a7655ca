// Stand-in for Paper's org.bukkit.FireworkEffect: only the members NorsaRia calls.
package org.bukkit;

public class FireworkEffect {
}
