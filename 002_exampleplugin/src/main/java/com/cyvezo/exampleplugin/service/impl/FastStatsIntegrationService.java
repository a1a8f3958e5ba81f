/*
 * Reports backup counts and the last backup's duration to FastStats through BukkitMetrics, and
 * forwards errors to its error tracker. initialize returns the shared DISABLED instance, whose
 * metrics is null, when the integration is off, the token is blank or setup throws. Every public
 * method checks for null metrics, so callers can use either instance the same way. The counters
 * are AtomicLongs read by the metric suppliers, and backupsSinceLastFlush is reset on each flush.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.model.BackupResult;
import com.cyvezo.exampleplugin.model.BackupStatus;

import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.plugin.java.JavaPlugin;

import shadow.dev.faststats.bukkit.BukkitMetrics;
import shadow.dev.faststats.core.ErrorTracker;
import shadow.dev.faststats.core.data.Metric;

public final class FastStatsIntegrationService {
    /**
     * initialize requires this to be non-blank before it builds any metrics.
     */
    private static final String FASTSTATS_TOKEN = "YOUR_FASTSTATS_TOKEN";
    /**
     * Shared no-op instance: its counters exist but never change, because metrics is null.
     */
    private static final FastStatsIntegrationService DISABLED = new FastStatsIntegrationService();
    /**
     * Passed to the metrics factory and used by trackError.
     */
    private static final ErrorTracker ERROR_TRACKER = ErrorTracker.contextAware();
    private static final ErrorTracker CONTEXT_UNAWARE_ERROR_TRACKER = ErrorTracker.contextUnaware();

    private final BukkitMetrics metrics;
    private final AtomicLong backupsTotal;
    private final AtomicLong backupsSuccess;
    private final AtomicLong backupsFailed;
    private final AtomicLong backupsSkipped;
    private final AtomicLong lastBackupDurationMs;
    private final AtomicLong backupsSinceLastFlush;

    /**
     * Builds the disabled form. Counters are still allocated so that no field is null.
     */
    private FastStatsIntegrationService() {
        this.metrics = null;
        this.backupsTotal = new AtomicLong();
        this.backupsSuccess = new AtomicLong();
        this.backupsFailed = new AtomicLong();
        this.backupsSkipped = new AtomicLong();
        this.lastBackupDurationMs = new AtomicLong();
        this.backupsSinceLastFlush = new AtomicLong();
    }

    /**
     * The counters must exist before the factory call, because each metric captures a getter on
     * one of them. onFlush zeroes backupsSinceLastFlush, so that metric counts only backups since
     * the last send.
     */
    private FastStatsIntegrationService(JavaPlugin plugin) {
        this.backupsTotal = new AtomicLong();
        this.backupsSuccess = new AtomicLong();
        this.backupsFailed = new AtomicLong();
        this.backupsSkipped = new AtomicLong();
        this.lastBackupDurationMs = new AtomicLong();
        this.backupsSinceLastFlush = new AtomicLong();
        this.metrics = BukkitMetrics.factory()
            .addMetric(Metric.number("backups_total", backupsTotal::get))
            .addMetric(Metric.number("backups_success", backupsSuccess::get))
            .addMetric(Metric.number("backups_failed", backupsFailed::get))
            .addMetric(Metric.number("backups_skipped", backupsSkipped::get))
            .addMetric(Metric.number("last_backup_duration_ms", lastBackupDurationMs::get))
            .addMetric(Metric.number("backups_since_last_flush", backupsSinceLastFlush::get))
            .errorTracker(ERROR_TRACKER)
            .onFlush(() -> backupsSinceLastFlush.set(0L))
            .debug(false)
            .token(FASTSTATS_TOKEN)
            .create(plugin);
    }

    public static FastStatsIntegrationService initialize(JavaPlugin plugin, BackupPluginConfig cfg) {
        if (!cfg.integrations().fastStatsEnabled()) {
            return DISABLED;
        }

        if (FASTSTATS_TOKEN == null || FASTSTATS_TOKEN.isBlank()) {
            plugin.getLogger().warning("FastStats integration enabled but FASTSTATS_TOKEN is empty.");
            return DISABLED;
        }

        try {
            FastStatsIntegrationService service = new FastStatsIntegrationService(plugin);
            // ready is called here, so callers receive a service that has already started.
            service.ready();
            plugin.getLogger().info("FastStats integration enabled.");
            return service;
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to initialize FastStats: " + ex.getMessage());
            return DISABLED;
        }
    }

    public void ready() {
        if (metrics != null) {
            metrics.ready();
        }
    }

    /**
     * Like ready, this does nothing on the disabled instance.
     */
    public void shutdown() {
        if (metrics != null) {
            metrics.shutdown();
        }
    }

    /**
     * Each non-null result adds one to the total and since-flush counters, then to exactly one of
     * success, failed or skipped.
     */
    public void recordBackupResult(BackupResult result) {
        if (metrics == null || result == null) {
            return;
        }

        backupsTotal.incrementAndGet();
        backupsSinceLastFlush.incrementAndGet();
        // Negative durations are clamped to 0.
        lastBackupDurationMs.set(Math.max(0L, result.durationMillis()));

        if (result.status() == BackupStatus.SUCCESS) {
            backupsSuccess.incrementAndGet();
            return;
        }

        if (result.status() == BackupStatus.FAILED) {
            backupsFailed.incrementAndGet();
            return;
        }

        // Any status other than SUCCESS or FAILED counts as skipped.
        backupsSkipped.incrementAndGet();
    }

    public void trackError(Throwable throwable) {
        if (metrics == null || throwable == null) {
            return;
        }
        ERROR_TRACKER.trackError(throwable);
    }
}
