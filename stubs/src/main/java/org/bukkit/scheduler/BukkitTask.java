// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: only the members NorsaRia calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
