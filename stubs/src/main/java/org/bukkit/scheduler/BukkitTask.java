// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: only the members NorsaRia calls.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    /** Stops the task from running again; a run in progress finishes. */
    void cancel();
}
