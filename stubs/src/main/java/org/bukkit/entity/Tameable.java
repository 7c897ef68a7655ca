// Stand-in for Paper's org.bukkit.entity.Tameable: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Tameable {
}
