// Stand-in for Bukkit's BukkitScheduler (Paper API is not served here): sync tasks run on the
// thread that calls tick() (the main thread, 20 ticks a second when the host runs), async tasks on
// a pool. As in Bukkit, a disabled plugin cannot schedule.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private BukkitTask schedule(Plugin plugin, Runnable action, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask task = new BukkitTask(plugin, action, currentTick + Math.max(1L, delay), period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable action) {
        return schedule(plugin, action, 0L, 0L, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable action, long delay) {
        return schedule(plugin, action, delay, 0L, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable action, long delay, long period) {
        return schedule(plugin, action, delay, Math.max(1L, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable action) {
        return schedule(plugin, action, 0L, 0L, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable action, long delay, long period) {
        return schedule(plugin, action, delay, Math.max(1L, period), true);
    }

    /** One server tick: runs every task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                pool.execute(() -> run(task));
            } else {
                run(task);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    private void run(BukkitTask task) {
        try {
            task.action.run();
        } catch (Throwable ex) {
            task.owner.getLogger().log(Level.WARNING, "Task for " + task.owner.getName() + " generated an exception", ex);
        }
    }

    /** Cancels a plugin's tasks when it is disabled. */
    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
        });
    }
}
