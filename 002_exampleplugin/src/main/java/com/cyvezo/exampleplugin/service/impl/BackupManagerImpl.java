/*
 * Runs backups and restores of server files for a Bukkit plugin. File work happens on an async
 * thread, and every Bukkit call goes to the main server thread through scheduled tasks whose
 * futures the async thread joins. A backup walks the configured include roots and copies each
 * non-excluded file into a staging directory; an incremental run copies only files whose modified
 * time or size changed. It then records a manifest of path, time and size plus the paths deleted
 * since the previous backup, compresses the staging directory into an archive, writes metadata and
 * applies retention. A restore extracts the chosen backup and its incremental ancestors oldest
 * first, removes each archive's recorded deletions, and copies the top-level entries matching the
 * scope over the server root. One shared running flag allows only one backup or restore at a time,
 * and each backup step goes through a timed wrapper that a one-minute heartbeat reports on.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.model.BackupMetadata;
import com.cyvezo.exampleplugin.model.BackupReason;
import com.cyvezo.exampleplugin.model.BackupResult;
import com.cyvezo.exampleplugin.model.BackupStatus;
import com.cyvezo.exampleplugin.model.FileState;
import com.cyvezo.exampleplugin.model.RestoreResult;
import com.cyvezo.exampleplugin.model.RestoreScope;
import com.cyvezo.exampleplugin.service.BackupManager;
import com.cyvezo.exampleplugin.service.CompressionService;
import com.cyvezo.exampleplugin.service.RetentionService;
import com.cyvezo.exampleplugin.service.StorageService;
import com.cyvezo.exampleplugin.util.ChecksumUtil;
import com.cyvezo.exampleplugin.util.CompatScheduler;
import com.cyvezo.exampleplugin.util.FileUtil;
import com.cyvezo.exampleplugin.util.PathMatcherUtil;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Default backup manager implementation.
 *
 * <p><strong>Backup lifecycle (high level):</strong></p>
 * <ol>
 *     <li>Validate instance state and preconditions.</li>
 *     <li>Stage files into a temporary directory (full or incremental copy).</li>
 *     <li>Compress staged content into one backup archive.</li>
 *     <li>Write metadata sidecar and optional checksum.</li>
 *     <li>Enforce retention and emit operator notifications.</li>
 * </ol>
 *
 * <p>This implementation keeps heavy file I/O on async threads while dispatching
 * Bukkit API interactions on the main server thread.</p>
 */
public class BackupManagerImpl implements BackupManager {
    /**
     * Local time at second resolution forms the id suffix after "BACKUP-". The fixed-width pattern
     * makes ids sort in creation order as plain strings.
     */
    private static final DateTimeFormatter BACKUP_ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Bytes per gibibyte, used to turn the configured minimum free space in GB into bytes.
     */
    private static final long GIB = 1024L * 1024L * 1024L;
    /**
     * Both the period and the initial delay of the heartbeat task, so the first heartbeat line
     * appears only once a backup has run for a minute.
     */
    private static final long BACKUP_HEARTBEAT_SECONDS = 60L;
    /**
     * Floor for the slow-step threshold: 120,000 ms, whatever the predicted duration.
     */
    private static final long LONG_STEP_WARNING_MILLIS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Divisor that spreads the predicted total duration evenly over steps when the slow-step
     * threshold is computed.
     */
    private static final int ESTIMATED_STEP_COUNT = 14;
    private final JavaPlugin plugin;
    private final BackupPluginConfig config;
    private final StorageService storageService;
    private final RetentionService retentionService;
    /**
     * Checked in list order; the first service that accepts a format is used.
     */
    private final List<CompressionService> compressionServices;
    private final BackupAuditLogger auditLogger;
    private final Path serverRoot;
    private final FastStatsIntegrationService fastStatsService;
    /**
     * Shared by backups and restores, so at most one of either runs. It is claimed by
     * compareAndSet on entry and cleared in the async task's finally block.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Stores the collaborators. Only the server root is transformed: it is made absolute and
     * normalized once, so manifest paths and restore destinations are computed from one fixed
     * base.
     */
    public BackupManagerImpl(
            JavaPlugin plugin,
            BackupPluginConfig config,
            StorageService storageService,
            RetentionService retentionService,
            List<CompressionService> compressionServices,
            BackupAuditLogger auditLogger,
            Path serverRoot,
            FastStatsIntegrationService fastStatsService
    ) {
        this.plugin = plugin;
        this.config = config;
        this.storageService = storageService;
        this.retentionService = retentionService;
        this.compressionServices = compressionServices;
        this.auditLogger = auditLogger;
        this.serverRoot = serverRoot.toAbsolutePath().normalize();
        this.fastStatsService = fastStatsService;
    }

    /**
     * Runs one backup operation and returns the structured result asynchronously.
     *
     * <p><strong>Simple explanation:</strong><br>
     * This starts a backup in the background and lets other players/admins keep using the server.
     * The returned future will finish later with the backup outcome.
     * Success, failure, or skip reason is reported once the backup finishes.</p>
     *
     * @param reason the caller-provided reason that triggered the backup
     * @return future completed when backup succeeds, fails, or is skipped
     */
    @Override
    public CompletableFuture<BackupResult> runBackup(BackupReason reason) {
        // compareAndSet makes the check and the claim one atomic step. A caller arriving while a
        // backup or restore runs gets an already completed SKIPPED result with an empty id and
        // zero sizes, which is still reported to the stats service.
        if (!running.compareAndSet(false, true)) {
            BackupResult skipped = new BackupResult(BackupStatus.SKIPPED, "", "Backup already running", 0L, 0L, 0L, "");
            fastStatsService.recordBackupResult(skipped);
            return CompletableFuture.completedFuture(skipped);
        }

        CompletableFuture<BackupResult> result = new CompletableFuture<>();
        // The backup runs on an async thread. The returned future never completes exceptionally,
        // because any thrown exception becomes a FAILED result carrying the exception message.
        CompatScheduler.runAsyncNow(plugin, () -> {
            try {
                BackupResult backupResult = doBackup(reason);
                fastStatsService.recordBackupResult(backupResult);
                result.complete(backupResult);
            } catch (Exception ex) {
                auditLogger.error("Backup failed with exception", ex);
                fastStatsService.trackError(ex);
                BackupResult failed = new BackupResult(BackupStatus.FAILED, "", ex.getMessage(), 0L, 0L, 0L, "");
                fastStatsService.recordBackupResult(failed);
                result.complete(failed);
            } finally {
                // Cleared whatever the outcome, so a failed backup does not block later ones.
                running.set(false);
            }
        });
        return result;
    }

    @Override
    public boolean isBackupRunning() {
        // Also true while a restore runs, since both operations share the flag.
        return running.get();
    }

    @Override
    public List<BackupMetadata> listBackups() {
        try {
            return storageService.listBackups();
        } catch (IOException ex) {
            // The error is logged and an empty list returned, so a caller sees the same result as
            // when no backups exist.
            plugin.getLogger().log(Level.SEVERE, "Failed to list backups", ex);
            return List.of();
        }
    }

    @Override
    public boolean deleteBackup(String id) {
        try {
            return storageService.deleteBackup(id);
        } catch (IOException ex) {
            // A storage failure is logged and reported as false, the same value a refused delete
            // returns.
            plugin.getLogger().log(Level.SEVERE, "Failed to delete backup " + id, ex);
            return false;
        }
    }

    @Override
    public CompletableFuture<RestoreResult> restoreBackup(String id, RestoreScope scope, boolean confirmed) {
        // Without confirmation nothing runs and the flag is not claimed. The message spells out
        // the repeat command with the lowercased scope, e.g. "/backup restore ID worlds confirm".
        if (!confirmed) {
            return CompletableFuture.completedFuture(new RestoreResult(false, "Restore requires confirmation. Use /backup restore " + id + " " + scope.name().toLowerCase() + " confirm"));
        }
        // Same atomic guard as runBackup, so a restore cannot start while a backup runs, and the
        // reverse.
        if (!running.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(new RestoreResult(false, "Backup or restore already running"));
        }
        CompletableFuture<RestoreResult> result = new CompletableFuture<>();
        // Extraction and copying run off the main thread. Exceptions become a failed RestoreResult
        // with the exception message instead of an exceptional future.
        CompatScheduler.runAsyncNow(plugin, () -> {
            try {
                result.complete(doRestore(id, scope));
            } catch (Exception ex) {
                auditLogger.error("Restore failed with exception", ex);
                fastStatsService.trackError(ex);
                result.complete(new RestoreResult(false, ex.getMessage()));
            } finally {
                running.set(false);
            }
        });
        return result;
    }

    private BackupResult doBackup(BackupReason reason) throws Exception {
        // Base for every elapsed time in the result and for the heartbeat's total running time.
        long started = System.currentTimeMillis();
        String backupId = "BACKUP-" + LocalDateTime.now(ZoneId.systemDefault()).format(BACKUP_ID_FORMAT);
        // The prediction feeds only log lines and the slow-step threshold; it never limits or
        // stops a step.
        DurationPrediction prediction = estimateBackupDuration();
        long stepWarningMillis = computeStepWarningMillis(prediction.predictedMillis());
        // Shared with the heartbeat thread, which reads the step name and start time that
        // runTimedStep writes.
        BackupProgress progress = new BackupProgress("initializing", System.currentTimeMillis());
        // Cancelled in the finally block on every exit, including early returns.
        CompatScheduler.CompatTask heartbeatTask = CompatScheduler.runAsyncAtFixedRate(
                plugin,
                () -> logBackupHeartbeat(backupId, progress, started, stepWarningMillis),
                BACKUP_HEARTBEAT_SECONDS,
                BACKUP_HEARTBEAT_SECONDS,
                TimeUnit.SECONDS
        );

        plugin.getLogger().info("[Backup " + backupId + "] Started (" + reason.name().toLowerCase() + ").");
        plugin.getLogger().info(
                "[Backup " + backupId + "] Predicted duration: " + prediction.predictedMillis() + "ms (~"
                        + formatDuration(prediction.predictedMillis()) + ")"
                        + " [size=" + prediction.targetBytes() + " bytes"
                        + ", cores=" + prediction.cpuCores()
                        + ", cpuMHz=" + (prediction.cpuMHz().isPresent() ? String.format(Locale.ROOT, "%.0f", prediction.cpuMHz().get()) : "unknown")
                        + ", expected step warning threshold=" + stepWarningMillis + "ms]."
        );

        // Set once the pre-backup actions have run, until the post actions are started: a failure
        // in between still runs the post actions, so saving is not left off.
        boolean postActionsPending = false;
        try {
            storageService.ensureStructure();
            // Stale temp entries from an interrupted run are removed before the space check, so
            // the space they held is free when it is measured.
            cleanupPartialBackups();
            // This check returns before any pre-backup action, so saving has not been turned off
            // and no post actions are needed on this path.
            if (!hasSufficientDiskSpace()) {
                return new BackupResult(BackupStatus.FAILED, backupId, "Not enough disk space", elapsed(started), 0L, 0L, "");
            }

            runTimedStep(
                    backupId,
                    progress,
                    "pre-backup main-thread actions",
                    () -> {
                        // join blocks this async thread until the main-thread task has run. An
                        // exception thrown there surfaces here as a CompletionException.
                        runPreBackupMainThreadActions().join();
                        return null;
                    },
                    stepWarningMillis
            );
            // From here on, any failure must still run the post actions so saving is re-enabled;
            // the catch block checks this flag.
            postActionsPending = true;

            // Can block for up to the configured wait while the player count is polled once a
            // second.
            boolean canBackup = runTimedStep(
                    backupId,
                    progress,
                    "player restriction checks",
                    () -> ensurePlayerState().join(),
                    stepWarningMillis
            );
            if (!canBackup) {
                // Cleared before the post actions run, so that a failure inside them does not make
                // the catch block run them a second time.
                postActionsPending = false;
                runTimedStep(
                        backupId,
                        progress,
                        "post-backup main-thread actions (skip path)",
                        () -> {
                            runPostBackupMainThreadActions().join();
                            return null;
                        },
                        stepWarningMillis
                );
                return new BackupResult(BackupStatus.SKIPPED, backupId, "Players online and restrictions prevented backup", elapsed(started), 0L, 0L, "");
            }

            List<BackupMetadata> backups = runTimedStep(
                    backupId,
                    progress,
                    "loading backup metadata",
                    storageService::listBackups,
                    stepWarningMillis
            );
            // The first entry of the list is taken as the previous backup, and as the parent when
            // this run is incremental.
            BackupMetadata previous = backups.isEmpty() ? null : backups.get(0);
            // Example: incremental is enabled, the full-backup interval is 6, and the list starts
            // with six incremental backups before a full one. shouldForceFullBackup returns true,
            // so this run is full.
            boolean incremental = config.advanced().incremental() && !shouldForceFullBackup(backups);
            // A full run, or an incremental one with no earlier backup, uses an empty previous
            // manifest. Every file then counts as changed and no path counts as deleted.
            Map<String, FileState> previousManifest = incremental && previous != null
                    ? runTimedStep(backupId, progress, "loading previous manifest", () -> readManifest(previous.id()), stepWarningMillis)
                    : Map.of();

            Path staging = runTimedStep(
                    backupId,
                    progress,
                    "creating staging directory",
                    () -> storageService.createStagingDirectory(backupId),
                    stepWarningMillis
            );
            // Unreadable files are logged and skipped inside this step; only an IOException from
            // walking a root ends the backup.
            ManifestCopyResult copyResult = runTimedStep(
                    backupId,
                    progress,
                    "copying backup targets to staging",
                    () -> copyTargetsToStaging(staging, previousManifest, incremental),
                    stepWarningMillis
            );
            // The manifest is written for full backups too, so a later incremental run has a base
            // to compare against.
            runTimedStep(
                    backupId,
                    progress,
                    "writing manifest",
                    () -> {
                        writeManifest(backupId, copyResult.manifest(), copyResult.deleted());
                        return null;
                    },
                    stepWarningMillis
            );

            // Lowercased once so that selection, the support check and the fallback comparison all
            // see the same string.
            String requestedFormat = config.compression().formatForLevel().toLowerCase();
            // May return a zip-capable service that does not accept the requested format; the
            // support check below decides whether that is acceptable.
            CompressionService compressor = runTimedStep(
                    backupId,
                    progress,
                    "selecting compression strategy",
                    () -> selectCompressionService(requestedFormat),
                    stepWarningMillis
            );
            boolean supported = runTimedStep(
                    backupId,
                    progress,
                    "validating compression format support",
                    () -> compressor.supportsFormat(requestedFormat, config.compression()),
                    stepWarningMillis
            );
            // Three outcomes: a supported format is kept; an unsupported one with fallback allowed
            // uses the service's fallback format; otherwise an IOException fails the backup, which
            // also runs the post actions.
            String effectiveFormat;
            if (supported) {
                effectiveFormat = requestedFormat;
            } else if (config.compression().allowFallbackToZip()) {
                effectiveFormat = compressor.fallbackFormat();
            } else {
                throw new IOException("Requested compression format '" + requestedFormat + "' is unavailable and fallback is disabled.");
            }
            if (!requestedFormat.equalsIgnoreCase(effectiveFormat)) {
                auditLogger.warn("Requested compression format '" + requestedFormat + "' is unavailable. Falling back to '" + effectiveFormat + "'.");
            }

            // Compression writes to a temporary path; the final path is used only in the commit
            // step.
            Path tempArchive = storageService.tempArchivePath(backupId, effectiveFormat);
            CompressionService.CompressionResult compressionResult = runTimedStep(
                    backupId,
                    progress,
                    "compressing staged backup",
                    () -> compressor.compress(staging, tempArchive, config.compression()),
                    stepWarningMillis
            );
            // The final name uses the format reported in the compression result, not
            // effectiveFormat.
            Path finalArchive = storageService.finalArchivePath(backupId, compressionResult.effectiveFormat());
            runTimedStep(
                    backupId,
                    progress,
                    "committing archive",
                    () -> {
                        storageService.commitArchive(tempArchive, finalArchive);
                        return null;
                    },
                    stepWarningMillis
            );
            runTimedStep(
                    backupId,
                    progress,
                    "cleaning staging directory",
                    () -> {
                        // Not reached on a failed run. The staging directory then stays until
                        // cleanupPartialBackups removes matching temp entries at the next backup.
                        FileUtil.deleteRecursively(staging);
                        return null;
                    },
                    stepWarningMillis
            );

            // Stays empty unless the configured checksum is "sha256" in any case; the empty string
            // is then stored in both the metadata and the result.
            String checksum = "";
            if ("sha256".equalsIgnoreCase(config.integrity().checksum())) {
                checksum = runTimedStep(
                        backupId,
                        progress,
                        "calculating checksum",
                        () -> ChecksumUtil.sha256(finalArchive),
                        stepWarningMillis
                );
                // Verification hashes the committed archive a second time and compares the two
                // digests. A mismatch throws, so the archive stays on disk but its metadata is
                // never written.
                if (config.integrity().verifyAfterBackup()) {
                    String verify = runTimedStep(
                            backupId,
                            progress,
                            "verifying checksum",
                            () -> ChecksumUtil.sha256(finalArchive),
                            stepWarningMillis
                    );
                    if (!checksum.equals(verify)) {
                        throw new IOException("Checksum verification failed for backup " + backupId);
                    }
                }
            }

            // The parent id is set only for an incremental run that has a previous backup;
            // buildRestoreChain stops walking at a null or blank parent.
            BackupMetadata metadata = new BackupMetadata(
                    backupId,
                    Instant.now(),
                    finalArchive,
                    compressionResult.effectiveFormat(),
                    incremental,
                    incremental && previous != null ? previous.id() : null,
                    compressionResult.sourceBytes(),
                    compressionResult.compressedBytes(),
                    checksum
            );
            runTimedStep(
                    backupId,
                    progress,
                    "writing metadata",
                    () -> {
                        storageService.writeMetadata(metadata);
                        return null;
                    },
                    stepWarningMillis
            );
            // Runs only after the new backup's metadata has been written.
            runTimedStep(
                    backupId,
                    progress,
                    "enforcing retention",
                    () -> {
                        retentionService.enforceRetention();
                        return null;
                    },
                    stepWarningMillis
            );
            // Cleared before the post actions for the same reason as on the skip path.
            postActionsPending = false;
            runTimedStep(
                    backupId,
                    progress,
                    "post-backup main-thread actions",
                    () -> {
                        runPostBackupMainThreadActions().join();
                        return null;
                    },
                    stepWarningMillis
            );

            long duration = elapsed(started);
            // Zero raw bytes gives a ratio of 1.0 instead of a division by zero. Example: 1,000
            // raw and 400 compressed bytes give 0.40.
            double ratio = compressionResult.sourceBytes() == 0 ? 1.0 : (double) compressionResult.compressedBytes() / compressionResult.sourceBytes();
            String message = "Backup " + backupId + " completed in " + duration + "ms (raw=" + compressionResult.sourceBytes()
                    + " bytes, compressed=" + compressionResult.compressedBytes() + ", ratio=" + String.format("%.2f", ratio) + ")";
            auditLogger.info(message);
            // The message is queued for the main thread and not waited for.
            notifyOperators(message);

            return new BackupResult(
                    BackupStatus.SUCCESS,
                    backupId,
                    "Backup complete",
                    duration,
                    compressionResult.sourceBytes(),
                    compressionResult.compressedBytes(),
                    checksum
            );
        } catch (Exception ex) {
            // True only between the pre-backup actions and the point where the post actions are
            // started normally. If the post actions fail here, their CompletionException
            // propagates in place of the original exception.
            if (postActionsPending) {
                runPostBackupMainThreadActions().join();
            }
            throw ex;
        } finally {
            // Runs on every exit, including early returns and exceptions.
            heartbeatTask.cancel();
        }
    }

    private void logBackupHeartbeat(
            String backupId,
            BackupProgress progress,
            long backupStartedAt,
            long stepWarningMillis
    ) {
        // Math.max keeps the logged times non-negative if the wall clock moves backward.
        long totalElapsed = Math.max(0L, System.currentTimeMillis() - backupStartedAt);
        long stepElapsed = Math.max(0L, System.currentTimeMillis() - progress.stepStartedAt());
        plugin.getLogger().info(
                "[Backup " + backupId + "] Running for " + totalElapsed + "ms. Current step: " + progress.stepName()
                        + " (" + stepElapsed + "ms)."
        );
        // Repeats on every heartbeat for as long as the step stays over the threshold.
        // runTimedStep, by contrast, logs a single warning when the step ends.
        if (stepElapsed >= stepWarningMillis) {
            plugin.getLogger().warning(
                    "[Backup " + backupId + "] Step '" + progress.stepName()
                            + "' is taking longer than expected (" + stepElapsed + "ms)."
            );
        }
    }

    private <T> T runTimedStep(
            String backupId,
            BackupProgress progress,
            String stepName,
            StepSupplier<T> supplier,
            long stepWarningMillis
    ) throws Exception {
        // Marked before the step starts, so a heartbeat fired during a long step names it.
        progress.mark(stepName, System.currentTimeMillis());
        plugin.getLogger().info("[Backup " + backupId + "] Starting step: " + stepName + ".");
        long started = System.currentTimeMillis();
        try {
            // Exceptions propagate unchanged; the finally block still logs the duration and any
            // slow-step warning for a failed step.
            return supplier.get();
        } finally {
            long elapsed = Math.max(0L, System.currentTimeMillis() - started);
            plugin.getLogger().info("[Backup " + backupId + "] Finished step: " + stepName + " in " + elapsed + "ms.");
            if (elapsed >= stepWarningMillis) {
                plugin.getLogger().warning(
                        "[Backup " + backupId + "] Step '" + stepName + "' took " + elapsed + "ms (longer than expected)."
                );
            }
        }
    }

    @FunctionalInterface
    private interface StepSupplier<T> {
        /**
         * Like Supplier but allowed to throw checked exceptions, so I/O calls such as
         * storageService::listBackups can be passed directly.
         */
        T get() throws Exception;
    }

    /**
     * Written by the backup thread and read by the heartbeat thread. volatile makes each field's
     * latest write visible, but name and start time are two separate writes, so a heartbeat may
     * see one updated before the other.
     */
    private static final class BackupProgress {
        private volatile String stepName;
        private volatile long stepStartedAt;

        private BackupProgress(String stepName, long stepStartedAt) {
            this.stepName = stepName;
            this.stepStartedAt = stepStartedAt;
        }

        private void mark(String name, long startedAt) {
            this.stepName = name;
            this.stepStartedAt = startedAt;
        }

        private String stepName() {
            return stepName;
        }

        private long stepStartedAt() {
            return stepStartedAt;
        }
    }

    /**
     * The threshold is twice an even share of the prediction, never under two minutes. Example: a
     * prediction of 198,514 ms gives 14,179 per step, doubled to 28,358, so the 120,000 floor
     * applies. A prediction of 1,400,000 ms gives 100,000, doubled to 200,000.
     */
    private long computeStepWarningMillis(long predictedTotalMillis) {
        long estimatedStepMillis = Math.max(1L, predictedTotalMillis / ESTIMATED_STEP_COUNT);
        return Math.max(LONG_STEP_WARNING_MILLIS, estimatedStepMillis * 2L);
    }

    /**
     * Estimates backup duration from target size, detected hardware, and configured throughput cap.
     *
     * <p><strong>Simple explanation:</strong><br>
     * Bigger backups and slower machines usually need more time, and compression takes extra time too.
     * We estimate that value and write it to logs so operators can see what to expect.</p>
     */
    private DurationPrediction estimateBackupDuration() {
        long targetBytes = estimateTargetBytes();
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        Optional<Double> cpuMHz = detectCpuMHz();

        // Baseline model for copy and compression steps.
        double effectiveMHz = cpuMHz.orElse(2400D);
        int compressionLevel = Math.max(0, config.compression().level());
        int throttleMb = config.performance().throttleMbPerSec();

        // Example: 2400 MHz and 8 cores give (2400/900) × 2.8 ≈ 7.47 MB/s. With no throttle and
        // compression level 6 (penalty 1.36), a 1024 MB target predicts 1024 / 7.47 × 1.36 × 1000
        // + 12,000 ≈ 198,514 ms, about 3m 18s.
        double baseCopyMBps = (effectiveMHz / 900.0D) * Math.max(1.0D, cores * 0.35D);
        // A throttle of zero or less means no cap. A cap below the modelled speed wins, and the
        // copy speed used never drops below 5 MB/s.
        double throttleLimitMBps = throttleMb > 0 ? throttleMb : Double.MAX_VALUE;
        double copyMBps = Math.max(5.0D, Math.min(baseCopyMBps, throttleLimitMBps));
        double compressionPenalty = 1.0D + (compressionLevel * 0.06D);
        double estimatedMB = targetBytes / (1024.0D * 1024.0D);
        // The fixed 12,000 ms is added to every estimate, so an empty or unresolvable target
        // predicts 12 seconds.
        long estimatedMs = (long) Math.max(10_000.0D, (estimatedMB / copyMBps) * compressionPenalty * 1000.0D + 12_000.0D);
        return new DurationPrediction(targetBytes, cores, cpuMHz, estimatedMs);
    }

    /**
     * Sums the sizes of the files the copy step would consider, under the same session.lock and
     * exclude rules. An IOException on one root is logged and the remaining roots are still
     * counted.
     */
    private long estimateTargetBytes() {
        long total = 0L;
        List<Path> roots;
        try {
            roots = PathMatcherUtil.resolveIncludeRoots(serverRoot, config.targets().include());
        } catch (IOException ex) {
            auditLogger.warn("Failed to resolve backup include roots for duration estimate: " + ex.getMessage());
            // With no resolvable roots the estimate is zero bytes, giving the 12-second baseline.
            return 0L;
        }

        for (Path root : roots) {
            if (!Files.exists(root)) {
                continue;
            }
            if (Files.isRegularFile(root)) {
                total += fileSizeIfIncluded(root);
                continue;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : walk.filter(Files::isRegularFile).toList()) {
                    total += fileSizeIfIncluded(p);
                }
            } catch (IOException ex) {
                auditLogger.warn("Failed to estimate backup target size from root " + root + ": " + ex.getMessage());
            }
        }
        return total;
    }

    /**
     * Any failure, including a path that cannot be relativized against the server root, counts as
     * zero bytes, so the estimate never fails the backup.
     */
    private long fileSizeIfIncluded(Path sourceFile) {
        try {
            if ("session.lock".equalsIgnoreCase(sourceFile.getFileName().toString())) {
                return 0L;
            }
            String relPath = serverRoot.relativize(sourceFile).toString().replace('\\', '/');
            if (PathMatcherUtil.isExcluded(relPath, config.targets().exclude())) {
                return 0L;
            }
            return Files.size(sourceFile);
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * Tries two sources in order. First, the PROCESSOR_IDENTIFIER environment variable is searched
     * for a number followed by "MHz" after a tilde, so "~3600 MHz" gives 3600.0. If that finds
     * nothing, the Linux sysfs maximum frequency is read instead.
     */
    private Optional<Double> detectCpuMHz() {
        String processorIdentifier = System.getenv("PROCESSOR_IDENTIFIER");
        if (processorIdentifier != null) {
            Matcher matcher = Pattern.compile("(?i)~\\s*(\\d+(?:\\.\\d+)?)\\s*mhz").matcher(processorIdentifier);
            if (matcher.find()) {
                try {
                    return Optional.of(Double.parseDouble(matcher.group(1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        String cpuMaxFreq = readTrimmed("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        if (cpuMaxFreq != null) {
            try {
                // The sysfs value is in kHz, so "3600000" becomes 3600.0 MHz.
                return Optional.of(Double.parseDouble(cpuMaxFreq) / 1000.0D);
            } catch (NumberFormatException ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Returns null for a missing or unreadable file, letting the caller fall through to the next
     * source.
     */
    private String readTrimmed(String rawPath) {
        try {
            Path path = Path.of(rawPath);
            if (!Files.exists(path)) {
                return null;
            }
            return Files.readString(path).trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Whole seconds only, truncated. Example: 198,514 ms gives "3m 18s" and 45,900 ms gives "45s".
     */
    private String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long minutes = seconds / 60L;
        long remSeconds = seconds % 60L;
        if (minutes > 0L) {
            return minutes + "m " + remSeconds + "s";
        }
        return String.format(Locale.ROOT, "%ds", remSeconds);
    }

    private RestoreResult doRestore(String id, RestoreScope scope) throws Exception {
        // An unknown id returns a failure before any staging directory is touched or any save
        // command is sent.
        Optional<BackupMetadata> targetOpt = storageService.readMetadata(id);
        if (targetOpt.isEmpty()) {
            return new RestoreResult(false, "Backup not found: " + id);
        }
        BackupMetadata target = targetOpt.get();

        // Cleared first so files from an earlier attempt cannot mix in. Its "restore-" prefix also
        // lets cleanupPartialBackups remove a copy left behind by a crash.
        Path restoreStaging = storageService.tempRoot().resolve("restore-" + id);
        FileUtil.deleteRecursively(restoreStaging);
        Files.createDirectories(restoreStaging);

        List<BackupMetadata> chain = buildRestoreChain(target);
        // Archives are extracted oldest first into one directory, so a file changed in a later
        // incremental overwrites the older copy. Each archive's deletions are applied before the
        // next archive is extracted.
        for (BackupMetadata metadata : chain) {
            CompressionService compressor = selectCompressionService(metadata.format());
            compressor.extract(metadata.archivePath(), restoreStaging, metadata.format(), config.compression());
            applyDeletedFiles(metadata.id(), restoreStaging);
        }

        // save-all and the optional save-off are sent only after extraction, so the server keeps
        // saving normally during the slow part.
        runMainThreadAction(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all")).join();
        if (config.advanced().saveOffDuringBackup()) {
            runMainThreadAction(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-off")).join();
        }

        // Only the copy over the server root is inside the try. A failure during extraction skips
        // the finally block, leaving restoreStaging for a later cleanup.
        try {
            applyRestoreScope(restoreStaging, scope);
        } finally {
            // Saving is re-enabled only when both flags are set, matching the rule used after a
            // backup, and also when copying over the server directory failed.
            if (config.advanced().saveOffDuringBackup() && config.advanced().saveOnAfterBackup()) {
                runMainThreadAction(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-on")).join();
            }

            // Removed even when copying fails, after saving has been re-enabled.
            FileUtil.deleteRecursively(restoreStaging);
        }

        String message = "Restore from backup " + id + " completed for scope " + scope.name().toLowerCase();
        auditLogger.info(message);
        notifyOperators(message);
        return new RestoreResult(true, message);
    }

    /**
     * Example: full backup F, incremental I1 with parent F, and incremental I2 with parent I1.
     * Restoring I2 collects [I2, I1, F], and sorting yields [F, I1, I2].
     */
    private List<BackupMetadata> buildRestoreChain(BackupMetadata target) throws IOException {
        List<BackupMetadata> chain = new ArrayList<>();
        BackupMetadata current = target;
        chain.add(current);
        while (current.incremental() && current.parentId() != null && !current.parentId().isBlank()) {
            Optional<BackupMetadata> parent = storageService.readMetadata(current.parentId());
            if (parent.isEmpty()) {
                // A broken chain fails the whole restore before anything is extracted.
                throw new IOException("Missing parent backup for incremental chain: " + current.parentId());
            }
            current = parent.get();
            chain.add(current);
            // Walking stops at the first full backup, which holds every file the later
            // incrementals build on.
            if (!current.incremental()) {
                break;
            }
        }
        // Sorted by creation time so extraction runs oldest first, whatever order the walk
        // collected.
        chain.sort(Comparator.comparing(BackupMetadata::createdAt));
        return chain;
    }

    private void applyDeletedFiles(String backupId, Path restoreStaging) throws IOException {
        Path manifestPath = storageService.manifestPath(backupId);
        // A missing manifest means nothing to delete.
        if (!Files.exists(manifestPath)) {
            return;
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(manifestPath.toFile());
        List<String> deleted = yml.getStringList("deleted");
        for (String rel : deleted) {
            // Each listed path is resolved against the staging directory and normalized.
            // Directories are removed recursively and files singly; paths not present are ignored.
            Path file = restoreStaging.resolve(rel).normalize();
            if (Files.exists(file)) {
                if (Files.isDirectory(file)) {
                    FileUtil.deleteRecursively(file);
                } else {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    private void applyRestoreScope(Path restoreStaging, RestoreScope scope) throws IOException {
        // Top-level names are collected and the listing stream closed before any copying starts.
        Set<String> topLevelNames = new HashSet<>();
        try (Stream<Path> stream = Files.list(restoreStaging)) {
            for (Path p : stream.toList()) {
                topLevelNames.add(p.getFileName().toString());
            }
        }

        // Matching entries are copied onto the same relative location under the server root.
        // Nothing is deleted there, so files present only on the server are kept.
        for (String top : topLevelNames) {
            if (!isInScope(top, scope)) {
                continue;
            }
            Path source = restoreStaging.resolve(top);
            Path destination = serverRoot.resolve(top);
            if (Files.isDirectory(source)) {
                copyDirectory(source, destination);
            } else if (Files.isRegularFile(source)) {
                FileUtil.copyFile(source, destination);
            }
        }
    }

    private boolean isInScope(String topLevelName, RestoreScope scope) {
        // Covers all four scopes. WORLDS matches any top-level name starting with "world" in any
        // case, e.g. "world_nether" or "Worlds".
        return switch (scope) {
            case ALL -> true;
            case WORLDS -> topLevelName.toLowerCase().startsWith("world");
            case PLUGINS -> topLevelName.equalsIgnoreCase("plugins");
            case CONFIG -> topLevelName.equalsIgnoreCase("config");
        };
    }

    private void copyDirectory(Path source, Path destination) throws IOException {
        // Files.walk lists a directory before its contents, so each directory is created before
        // the files inside it are copied.
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : walk.toList()) {
                Path rel = source.relativize(path);
                Path out = destination.resolve(rel);
                if (Files.isDirectory(path)) {
                    Files.createDirectories(out);
                } else {
                    FileUtil.copyFile(path, out);
                }
            }
        }
    }

    private CompletableFuture<Boolean> ensurePlayerState() {
        // Checks run in this order: with no empty-server requirement, true; with the server empty,
        // true; with waiting disabled, false; otherwise the count is polled until it reaches zero
        // or the wait times out.
        return getOnlinePlayerCount().thenCompose(count -> {
            if (!config.playerRestrictions().requireEmptyServer()) {
                return CompletableFuture.completedFuture(true);
            }
            if (count == 0) {
                return CompletableFuture.completedFuture(true);
            }
            if (!config.playerRestrictions().waitForPlayersToLeave()) {
                return CompletableFuture.completedFuture(false);
            }

            CompletableFuture<Boolean> waitFuture = new CompletableFuture<>();
            // Example: maxWaitMinutes 5 gives 300,000 ms. The limit is checked after each poll, so
            // the future resolves false on the first poll past that time.
            long timeoutMillis = TimeUnit.MINUTES.toMillis(config.playerRestrictions().maxWaitMinutes());
            long started = System.currentTimeMillis();
            // A one-element array holds the task, so the polling lambda can cancel the task
            // created by the same statement.
            CompatScheduler.CompatTask[] taskHolder = new CompatScheduler.CompatTask[1];
            // Polling starts after one second and repeats every second; each poll asks the main
            // thread for the count.
            taskHolder[0] = CompatScheduler.runAsyncAtFixedRate(plugin, () -> getOnlinePlayerCount().thenAccept(online -> {
                if (online == 0) {
                    waitFuture.complete(true);
                    taskHolder[0].cancel();
                    return;
                }
                if (System.currentTimeMillis() - started > timeoutMillis) {
                    waitFuture.complete(false);
                    taskHolder[0].cancel();
                }
            }), 1L, 1L, TimeUnit.SECONDS);

            // Also cancels the task whenever the future completes, by any path.
            waitFuture.whenComplete((ok, ex) -> taskHolder[0].cancel());
            return waitFuture;
        });
    }

    private CompletableFuture<Void> runPreBackupMainThreadActions() {
        // All of this runs as one main-thread task, in order: configured commands, save-all,
        // save-off when enabled, then a kick of each online player with the configured message
        // when kicking on start is enabled.
        return runMainThreadAction(() -> {
            executeConfiguredCommands(config.advanced().preBackupCommands(), Bukkit.getConsoleSender());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all");
            if (config.advanced().saveOffDuringBackup()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-off");
            }
            if (config.playerRestrictions().kickPlayersOnStart()) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.kickPlayer(config.playerRestrictions().joinKickMessage());
                }
            }
        });
    }

    private CompletableFuture<Void> runPostBackupMainThreadActions() {
        // Configured post commands run first. save-on is sent only when saving was turned off for
        // the backup and turning it back on is enabled.
        return runMainThreadAction(() -> {
            executeConfiguredCommands(config.advanced().postBackupCommands(), Bukkit.getConsoleSender());
            if (config.advanced().saveOffDuringBackup() && config.advanced().saveOnAfterBackup()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-on");
            }
        });
    }

    private void executeConfiguredCommands(List<String> commands, CommandSender sender) {
        for (String command : commands) {
            // Null and blank entries are skipped; the rest are dispatched as written, from the
            // sender given.
            if (command != null && !command.isBlank()) {
                Bukkit.dispatchCommand(sender, command);
            }
        }
    }

    private CompletableFuture<Integer> getOnlinePlayerCount() {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        // The online player list is read inside a main-thread task, and the future completes on
        // that thread.
        Bukkit.getScheduler().runTask(plugin, () -> future.complete(Bukkit.getOnlinePlayers().size()));
        return future;
    }

    private CompletableFuture<Void> runMainThreadAction(Runnable action) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // An exception from the action completes the future exceptionally, so a caller's join
        // throws a CompletionException wrapping it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                action.run();
                future.complete(null);
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    /**
     * Works in two passes: the first service that accepts the requested format, otherwise the
     * first that accepts "zip", otherwise an IllegalStateException. Restore also uses it with the
     * format stored in each backup's metadata.
     */
    private CompressionService selectCompressionService(String requestedFormat) {
        for (CompressionService service : compressionServices) {
            if (service.supportsFormat(requestedFormat, config.compression())) {
                return service;
            }
        }
        for (CompressionService service : compressionServices) {
            if (service.supportsFormat("zip", config.compression())) {
                return service;
            }
        }
        throw new IllegalStateException("No compression strategy available for requested format: " + requestedFormat);
    }

    private ManifestCopyResult copyTargetsToStaging(
            Path staging,
            Map<String, FileState> previousManifest,
            boolean incremental
    ) throws IOException {
        Map<String, FileState> currentManifest = new HashMap<>();
        List<Path> roots = PathMatcherUtil.resolveIncludeRoots(serverRoot, config.targets().include());
        for (Path root : roots) {
            if (!Files.exists(root)) {
                continue;
            }
            if (Files.isRegularFile(root)) {
                tryProcessFile(root, staging, previousManifest, incremental, currentManifest);
                continue;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    tryProcessFile(file, staging, previousManifest, incremental, currentManifest);
                }
            }
        }

        // Deleted paths are those in the previous manifest that this run did not record. Example:
        // previous {a, b} and current {a} give [b]. A full run always produces an empty list.
        List<String> deleted = new ArrayList<>();
        if (incremental) {
            for (String previousPath : previousManifest.keySet()) {
                if (!currentManifest.containsKey(previousPath)) {
                    deleted.add(previousPath);
                }
            }
        }
        return new ManifestCopyResult(currentManifest, deleted);
    }

    private void processFile(
            Path sourceFile,
            Path staging,
            Map<String, FileState> previousManifest,
            boolean incremental,
            Map<String, FileState> currentManifest
    ) throws IOException {
        // session.lock is skipped here and in the size estimate alike.
        if ("session.lock".equalsIgnoreCase(sourceFile.getFileName().toString())) {
            return;
        }
        // Separators are changed to '/' so manifest keys and exclude patterns compare the same on
        // every platform.
        String relPath = serverRoot.relativize(sourceFile).toString().replace('\\', '/');
        if (PathMatcherUtil.isExcluded(relPath, config.targets().exclude())) {
            return;
        }
        FileState now = new FileState(Files.getLastModifiedTime(sourceFile).toMillis(), Files.size(sourceFile));
        // Recorded before the unchanged check, so an unchanged file stays in the manifest and the
        // next backup does not report it as deleted.
        currentManifest.put(relPath, now);

        if (incremental) {
            FileState previous = previousManifest.get(relPath);
            // A file counts as unchanged only when both its modified time and its size equal the
            // previous record; such a file is not copied.
            if (previous != null && previous.lastModifiedMillis() == now.lastModifiedMillis() && previous.size() == now.size()) {
                return;
            }
        }

        Path destination = staging.resolve(relPath);
        try {
            FileUtil.copyFile(sourceFile, destination);
        } catch (IOException ex) {
            // Not backed up: the file keeps its previous record, or none, so the next incremental
            // copies it again.
            currentManifest.remove(relPath);
            if (previousManifest.containsKey(relPath)) {
                currentManifest.put(relPath, previousManifest.get(relPath));
            }
            throw ex;
        }
        // Sleeps after each copied file in proportion to its size; files skipped as unchanged
        // cause no sleep.
        throttleIfNeeded(now.size());
    }

    private void tryProcessFile(
            Path sourceFile,
            Path staging,
            Map<String, FileState> previousManifest,
            boolean incremental,
            Map<String, FileState> currentManifest
    ) throws IOException {
        try {
            // An IOException on one file is logged and the file skipped, so a single unreadable
            // file does not end the backup.
            processFile(sourceFile, staging, previousManifest, incremental, currentManifest);
        } catch (IOException ex) {
            auditLogger.warn("Skipping unreadable file during backup: " + sourceFile + " (" + ex.getMessage() + ")");
        }
    }

    private void writeManifest(String backupId, Map<String, FileState> manifest, List<String> deleted) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        List<String> records = new ArrayList<>();
        for (Map.Entry<String, FileState> entry : manifest.entrySet()) {
            // One record per file as "path|modifiedMillis|size", e.g. "plugins/a.yml|123456|2048";
            // readManifest parses the same layout.
            records.add(entry.getKey() + "|" + entry.getValue().lastModifiedMillis() + "|" + entry.getValue().size());
        }
        yml.set("files", records);
        yml.set("deleted", deleted);
        yml.save(storageService.manifestPath(backupId).toFile());
    }

    private Map<String, FileState> readManifest(String backupId) throws IOException {
        Path path = storageService.manifestPath(backupId);
        // A missing manifest gives an empty map, so an incremental run based on it copies every
        // file.
        if (!Files.exists(path)) {
            return Map.of();
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(path.toFile());
        Map<String, FileState> manifest = new HashMap<>();
        for (String line : yml.getStringList("files")) {
            // Each record is "path|modifiedMillis|size", as written by writeManifest. The path may
            // hold '|' itself, so only the last two split. Lines without three parts are skipped.
            String[] parts = line.split("\\|(?=[^|]*(\\|[^|]*)?$)");
            // Example: "a|b.txt|100|5" splits into "a|b.txt", "100" and "5".
            if (parts.length != 3) {
                continue;
            }
            manifest.put(parts[0], new FileState(Long.parseLong(parts[1]), Long.parseLong(parts[2])));
        }
        return manifest;
    }

    private boolean shouldForceFullBackup(List<BackupMetadata> backups) {
        if (!config.advanced().incremental()) {
            return true;
        }
        int incrementalCount = 0;
        // Counts only the incremental backups at the head of the list, stopping at the first full
        // one.
        for (BackupMetadata backup : backups) {
            if (!backup.incremental()) {
                break;
            }
            incrementalCount++;
        }
        // Example with an interval of 6: five leading incrementals give false, six give true. An
        // interval of 0 forces a full backup every time.
        return incrementalCount >= config.advanced().fullBackupInterval();
    }

    /**
     * Called only from doBackup while the running flag is held, so no backup or restore is using
     * these entries when they are removed.
     */
    private void cleanupPartialBackups() throws IOException {
        if (!Files.exists(storageService.tempRoot())) {
            return;
        }
        try (Stream<Path> list = Files.list(storageService.tempRoot())) {
            for (Path temp : list.toList()) {
                String name = temp.getFileName().toString();
                // Only names ending in ".part" or starting with "staging-" or "restore-" are
                // removed; other entries in the temp root are left alone.
                if (name.endsWith(".part") || name.startsWith("staging-") || name.startsWith("restore-")) {
                    if (Files.isDirectory(temp)) {
                        FileUtil.deleteRecursively(temp);
                    } else {
                        Files.deleteIfExists(temp);
                    }
                }
            }
        }
    }

    private boolean hasSufficientDiskSpace() throws IOException {
        FileStore fileStore = Files.getFileStore(storageService.backupsRoot());
        long usable = fileStore.getUsableSpace();
        // Example: a minimum of 5 GB requires 5,368,709,120 usable bytes on the file store holding
        // the backups root.
        return usable >= (config.advanced().diskSpaceMinGb() * GIB);
    }

    private void notifyOperators(String message) {
        if (!config.notifications().operatorMessages()) {
            return;
        }
        // Sent from a main-thread task to online operators only, and not waited for.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.isOp()) {
                    player.sendMessage("[Backup] " + message);
                }
            }
        });
    }

    /**
     * Applies a configurable disk-copy throttle to avoid hard I/O spikes.
     *
     * <p><strong>Simple explanation:</strong><br>
     * This slows copy work a little so server performance stays stable.
     * A slower backup is usually better than lag spikes during gameplay.</p>
     *
     * @param bytesCopied number of bytes copied before this throttle sample
     */
    private void throttleIfNeeded(long bytesCopied) {
        int mbPerSec = config.performance().throttleMbPerSec();
        if (mbPerSec <= 0) {
            return;
        }
        // Example: 10 MB/s gives 10,485,760 bytes per second, so a 5,242,880-byte file sleeps 500
        // ms.
        long bytesPerSec = mbPerSec * 1024L * 1024L;
        // At least 1 ms per copied file, even for an empty file.
        long millis = Math.max(1L, (bytesCopied * 1000L) / bytesPerSec);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the interruption stays visible to later code on this
            // thread.
            Thread.currentThread().interrupt();
        }
    }

    private long elapsed(long started) {
        return System.currentTimeMillis() - started;
    }

    /**
     * Manifest of the files recorded by this run, plus the previous paths found missing, as
     * returned by the copy step.
     */
    private record ManifestCopyResult(Map<String, FileState> manifest, List<String> deleted) {
    }

    /**
     * cpuMHz is empty when no detection source succeeded and is logged as "unknown";
     * predictedMillis always includes the 12,000 ms baseline.
     */
    private record DurationPrediction(
            long targetBytes,
            int cpuCores,
            Optional<Double> cpuMHz,
            long predictedMillis
    ) {
    }
}
