// Stand-in for Paper's org.bukkit.entity.AbstractVillager: only the members NorsaRia calls.
package org.bukkit.entity;

public interface AbstractVillager {
}
