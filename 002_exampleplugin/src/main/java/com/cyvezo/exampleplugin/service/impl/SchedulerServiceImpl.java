/*
 * Drives automatic backups from a shared heartbeat that runs off the main thread. start() parses
 * the cron and restart settings, seeds the fixed timer, schedules heartbeat (first after 10 s,
 * then every 60 s) and may run a startup backup. Each tick dispatches to one mode check chosen by
 * the configured interval type. The mode checks share mutable timing fields that only the
 * heartbeat updates. stop() cancels the heartbeat before any shutdown backup.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.model.BackupReason;
import com.cyvezo.exampleplugin.model.BackupStatus;
import com.cyvezo.exampleplugin.service.BackupManager;
import com.cyvezo.exampleplugin.service.SchedulerService;
import com.cyvezo.exampleplugin.util.CompatScheduler;
import com.cyvezo.exampleplugin.util.CronExpression;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Schedules backups using configured triggers and intervals.
 */
public class SchedulerServiceImpl implements SchedulerService {
  
  private final JavaPlugin plugin;
  private final BackupManager backupManager;
  private final BackupPluginConfig config;
  private final BackupAuditLogger auditLogger;
  private CompatScheduler.CompatTask heartbeatTask;
  /**
   * Null when the cron text fails to parse, which makes cron mode never fire.
   */
  private CronExpression cronExpression;
  /**
   * Shared by fixed and cron modes as the time of the last backup they triggered.
   */
  private ZonedDateTime lastFixedRun;
  /**
   * Time the heartbeat first saw an empty server, or the last idle backup; null while players are
   * online.
   */
  private ZonedDateTime noPlayerSince;
  private LocalTime restartTime;
  /**
   * Guards the restart backup to once per calendar day.
   */
  private ZonedDateTime lastRestartRun;
  
  public SchedulerServiceImpl(JavaPlugin plugin, BackupManager backupManager,
      BackupPluginConfig config, BackupAuditLogger auditLogger) {
    this.plugin = plugin;
    this.backupManager = backupManager;
    this.config = config;
    this.auditLogger = auditLogger;
  }
  
  @Override
  public void start() {
    // Parse cron if configured.
    try {
      cronExpression = CronExpression.parse(config.interval().cronExpression());
    } catch (Exception ex) {
      auditLogger.warn("Invalid cron expression in config: " + ex.getMessage());
      cronExpression = null;
    }
    // Parse restart time if configured.
    try {
      // A parse failure here falls back to 05:00 rather than disabling restart mode.
      restartTime = LocalTime.parse(config.interval().restartTime());
    } catch (Exception ex) {
      restartTime = LocalTime.of(5, 0);
      auditLogger.warn("Invalid restart_time; using 05:00");
    }
    // Use a periodic heartbeat to evaluate all schedule modes.
    lastFixedRun = ZonedDateTime.now(); // Initialize fixed timer to avoid immediate runs.
    heartbeatTask = CompatScheduler.runAsyncAtFixedRate(plugin, this::heartbeat, 10L, 60L,
        TimeUnit.SECONDS);
    if (config.triggers().onStartup()) backupManager.runBackup(BackupReason.STARTUP);
  }
  
  @Override
  public void stop() {
    if (heartbeatTask != null) {
      heartbeatTask.cancel();
      heartbeatTask = null;
    }
    // The heartbeat is cancelled first so that no scheduled backup starts alongside this one.
    if (config.triggers().onShutdown()) backupManager.runBackup(BackupReason.SHUTDOWN);
  }
  
  private void heartbeat() {
    if (backupManager.isBackupRunning()) {
      // Timers are not advanced here, so a due fixed backup fires on the first tick after the
      // running one ends.
      return; // Skip scheduling when a backup is already in progress.
    }
    ZonedDateTime now = ZonedDateTime.now();
    // Any unrecognised type falls through to fixed mode.
    String mode = config.interval().type().toLowerCase();
    switch (mode) {
      case "fixed" -> maybeRunFixed(now);
      case "cron" -> maybeRunCron(now);
      case "idle" -> maybeRunIdle(now);
      case "restart" -> maybeRunRestart(now);
      default -> maybeRunFixed(now);
    }
  }
  
  private void maybeRunFixed(ZonedDateTime now) {
    // toMinutes truncates, so with fixedMinutes 60 the backup fires on the first tick at least 60
    // full minutes after the previous one.
    if (Duration.between(lastFixedRun, now).toMinutes() >= config.interval().fixedMinutes()) {
      lastFixedRun = now;
      backupManager.runBackup(BackupReason.FIXED_INTERVAL);
    }
  }
  
  private void maybeRunCron(ZonedDateTime now) {
    if (cronExpression != null && cronExpression.matches(now.toLocalDateTime())) {
      // Only run once per minute match.
      if (lastFixedRun == null || Duration.between(lastFixedRun, now).toMinutes() >= 1) {
        lastFixedRun = now;
        backupManager.runBackup(BackupReason.CRON);
      }
    }
  }
  
  private void maybeRunIdle(ZonedDateTime now) {
    if (!config.interval().idleNoPlayers()) return;
    int online = Bukkit.getOnlinePlayers().size();
    if (online == 0) {
      if (noPlayerSince == null) {
        noPlayerSince = now;
      } else {
        long idleMinutes = Duration.between(noPlayerSince, now).toMinutes();
        // With idleDurationMinutes 30 and the server first seen empty at 10:00, backups run near
        // 10:30, 11:00 and so on until a player joins.
        if (idleMinutes >= config.interval().idleDurationMinutes()) {
          noPlayerSince = now;
          backupManager.runBackup(BackupReason.IDLE);
        }
      }
    } else {
      noPlayerSince = null;
    }
  }
  
  private void maybeRunRestart(ZonedDateTime now) {
    if (!config.interval().onRestart()) return;
    // Comparison is at minute precision, and the 60 s heartbeat normally lands in the matching
    // minute once.
    LocalTime time = now.toLocalTime().withSecond(0).withNano(0);
    if (!time.equals(restartTime.withSecond(0).withNano(0))) return;
    if (lastRestartRun != null && lastRestartRun.toLocalDate().equals(now.toLocalDate())) {
      return;
    }
    lastRestartRun = now;
    // The completion callback may run off the main thread, so the stop command is handed to the
    // main-thread scheduler.
    backupManager.runBackup(BackupReason.RESTART).thenAccept(result -> {
      if (result.status() == BackupStatus.SUCCESS) {
        // On success, request a shutdown on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
            "stop"));
      }
    });
  }
}
