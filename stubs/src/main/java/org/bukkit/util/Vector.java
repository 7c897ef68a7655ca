// Stand-in for Paper's org.bukkit.util.Vector: only the members NorsaRia calls.
package org.bukkit.util;

public class Vector {
}
