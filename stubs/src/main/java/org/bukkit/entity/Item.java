// Stand-in for Paper's org.bukkit.entity.Item: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Item {
}
