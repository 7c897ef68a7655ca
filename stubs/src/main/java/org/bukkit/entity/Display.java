// Stand-in for Paper's org.bukkit.entity.Display: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Display {
}
