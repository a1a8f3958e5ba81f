/*
 * Runs plugin tasks asynchronously, preferring the Paper async scheduler and otherwise using the
 * Bukkit scheduler. Paper support is found by looking up Bukkit.getAsyncScheduler and the
 * scheduler methods through reflection. Any reflective failure, including an exception thrown
 * inside the invoked method, falls through to the Bukkit path. Repeating tasks are returned as a
 * CompatTask, so callers cancel them the same way on either scheduler.
 */
package com.cyvezo.exampleplugin.util;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Provides compatibility helpers to execute tasks on both Paper and Bukkit schedulers.
 *
 * <p>Paper APIs are detected reflectively so this plugin remains compatible with Bukkit servers.
 */
public final class CompatScheduler {
  
  private CompatScheduler() {
  }
  
  public static void runAsyncNow(Plugin plugin, Runnable action) {
    Object asyncScheduler = getPaperAsyncScheduler();
    if (asyncScheduler != null) {
      try {
        Method runNow = asyncScheduler.getClass()
            .getMethod("runNow", Plugin.class, Consumer.class);
        // The Consumer argument receives Paper's task handle, which is ignored.
        runNow.invoke(asyncScheduler, plugin, (Consumer<Object>) task -> action.run());
        return;
      } catch (ReflectiveOperationException ignored) {
        // Fall back to Bukkit.
      }
    }
    Bukkit.getScheduler().runTaskAsynchronously(plugin, action);
  }
  
  public static CompatTask runAsyncAtFixedRate(Plugin plugin, Runnable action,
      long initialDelay, long period, TimeUnit unit) {
    Object asyncScheduler = getPaperAsyncScheduler();
    if (asyncScheduler != null) {
      try {
        Method runAtFixedRate = asyncScheduler.getClass()
            .getMethod(
            "runAtFixedRate",
            Plugin.class,
            Consumer.class,
            long.class,
            long.class,
            TimeUnit.class
        );
        Object task = runAtFixedRate.invoke(asyncScheduler, plugin, (Consumer<Object>) ignored ->
                action.run(), initialDelay, period,
            unit);
        // The handle is cancelled through its own cancel() method, looked up by reflection.
        return () -> cancelReflective(task);
      } catch (ReflectiveOperationException ignored) {
        // Fall back to Bukkit.
      }
    }
    // Bukkit works in ticks, so durations are converted: 10 s becomes 200 ticks and 60 s becomes
    // 1200.
    long initialTicks = millisToTicks(unit.toMillis(initialDelay));
    // A repeat period below 1 tick is raised to 1.
    long periodTicks = Math.max(1L, millisToTicks(unit.toMillis(period)));
    BukkitTask task =
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, action, initialTicks,
            periodTicks);
    return task::cancel;
  }
  
  private static Object getPaperAsyncScheduler() {
    try {
      Method getter = Bukkit.class.getMethod("getAsyncScheduler");
      // A null target works because getAsyncScheduler is looked up as a static method.
      return getter.invoke(null);
    } catch (ReflectiveOperationException ignored) {
      return null;
    }
  }
  
  private static long millisToTicks(long millis) {
    if (millis <= 0) {
      return 0L;
    }
    // Rounds up to whole 50 ms ticks, so 1 ms gives 1 tick and 51 ms gives 2 ticks.
    return Math.max(1L, (millis + 49L) / 50L);
  }
  
  private static void cancelReflective(Object task) {
    // Nothing to cancel when Paper returned no task.
    if (task == null) {
      return;
    }
    try {
      Method cancel = task.getClass().getMethod("cancel");
      cancel.invoke(task);
    } catch (ReflectiveOperationException ignored) {
      // Unable to cancel; ignore.
    }
  }
  
  @FunctionalInterface
  public interface CompatTask {
    void cancel();
  }
}
