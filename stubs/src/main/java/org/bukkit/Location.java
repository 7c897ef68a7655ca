// Stand-in for Paper's org.bukkit.Location: only the members NorsaRia calls.
package org.bukkit;

public class Location {
}
