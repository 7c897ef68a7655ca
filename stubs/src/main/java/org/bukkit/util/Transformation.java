// Stand-in for Paper's org.bukkit.util.Transformation: only the members NorsaRia calls.
package org.bukkit.util;

public class Transformation {
}
