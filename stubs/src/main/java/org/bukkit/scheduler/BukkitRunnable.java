// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable: only the members NorsaRia calls.
package org.bukkit.scheduler;

public class BukkitRunnable {
}
