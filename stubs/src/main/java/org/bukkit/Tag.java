// Stand-in for Paper's org.bukkit.Tag: only the members NorsaRia calls.
package org.bukkit;

public interface Tag {
}
