// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: only the members NorsaRia calls.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main thread at server ticks (delays and periods in ticks), or off it on
 * worker threads ("asynchronously").
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Runs the call on the main thread and hands its result back. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
