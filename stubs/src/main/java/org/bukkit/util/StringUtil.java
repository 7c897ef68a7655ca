// Stand-in for Paper's org.bukkit.util.StringUtil: only the members NorsaRia calls.
package org.bukkit.util;

public class StringUtil {
}
