// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The host's part for ticks: tasks run on the main thread when the host advances the ticks
 * ({@link #tick}; the thread that calls it is the main thread), async tasks on worker threads.
 * Before each tick the scheduler waits (a little while at most) for the async tasks that are
 * running, so that work they hand back to the main thread runs on that tick.
 */
public final class Scheduler implements BukkitScheduler {

    /** The longest a tick waits for running async tasks. */
    private static final long ASYNC_WAIT_MILLIS = 2000;

    private final Host host;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final Queue<FutureTask<?>> calls = new ConcurrentLinkedQueue<>();
    private final ExecutorService executor;
    private volatile Thread main = Thread.currentThread();
    private volatile int currentTick;

    Scheduler(Host host) {
        this.host = host;
        AtomicInteger threads = new AtomicInteger();
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin-async-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs {@code n} ticks on the calling thread, which becomes the main thread. */
    public void tick(int n) {
        main = Thread.currentThread();
        for (int i = 0; i < n; i++) {
            awaitAsync();
            currentTick++;
            runCalls();
            runDue();
        }
    }

    private void awaitAsync() {
        long deadline = System.currentTimeMillis() + ASYNC_WAIT_MILLIS;
        while (asyncRunning.get() > 0 && System.currentTimeMillis() < deadline) {
            runCalls();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void runCalls() {
        for (FutureTask<?> call; (call = calls.poll()) != null; ) call.run();
    }

    private void runDue() {
        List<Task> due;
        synchronized (this) {
            due = tasks.stream().filter(t -> t.nextRun <= currentTick).sorted(Comparator.comparingInt(t -> t.id)).toList();
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.runLogged();
            else startAsync(task);
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) task.nextRun = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }

    private void startAsync(Task task) {
        asyncRunning.incrementAndGet();
        executor.execute(() -> {
            try {
                task.runLogged();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
        host.plugins.checkEnabled(plugin, "register task");
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, period == 0 ? 1 : (int) Math.max(-1, period));
        if (!sync && delay <= 0) {
            startAsync(task);
            if (task.period <= 0) return task;
            delay = task.period;
        }
        synchronized (this) {
            task.nextRun = currentTick + (int) Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    /** Cancels every task of a plug-in (when it is disabled). */
    synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) task.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /** Cancels every task and stops the async workers, waiting a little for running ones. */
    void shutdown() {
        synchronized (this) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- Server members -----------------------------------------------------

    public BukkitScheduler getScheduler() {
        return this;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == main;
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public double[] getTPS() {
        return new double[] {20, 20, 20};
    }

    // --- BukkitScheduler ----------------------------------------------------

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    /** On the main thread the call runs at once; from another thread it runs on the main thread at the next tick. */
    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        host.plugins.checkEnabled(plugin, "register task");
        if (isPrimaryThread()) {
            try {
                return CompletableFuture.completedFuture(task.call());
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        FutureTask<T> call = new FutureTask<>(task);
        calls.add(call);
        return call;
    }

    /** A scheduled task: the tick it runs next and, for a timer, its period. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final int period;
        int nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, boolean sync, int period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void runLogged() {
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin + " generated an exception", t);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) {
                tasks.remove(this);
            }
        }
    }
}
