// Stand-in for Bukkit's BukkitTask (Paper API is not served here): a task the stand-in scheduler
// runs on a given tick, once or every period ticks, on the main thread or on the async pool.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable action;
    final long period;
    final boolean async;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable action, long nextTick, long period, boolean async) {
        this.owner = owner;
        this.action = action;
        this.nextTick = nextTick;
        this.period = period;
        this.async = async;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
