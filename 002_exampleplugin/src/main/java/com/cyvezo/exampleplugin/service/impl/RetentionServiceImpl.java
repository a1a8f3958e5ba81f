/*
 * Deletes old backups in three passes, each on a fresh listing sorted oldest first. The first pass
 * checks age against maxAgeDays, the second checks count against maxBackups, and the third checks
 * the summed compressed sizes against maxTotalSizeGb. Every deletion is written to the audit
 * logger. The passes run in order, so each later limit sees only what the earlier passes left.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.model.BackupMetadata;
import com.cyvezo.exampleplugin.service.RetentionService;
import com.cyvezo.exampleplugin.service.StorageService;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RetentionServiceImpl implements RetentionService {
    private static final long GIB = 1024L * 1024L * 1024L;
    private final StorageService storageService;
    private final BackupPluginConfig.RetentionConfig config;
    private final BackupAuditLogger auditLogger;

    public RetentionServiceImpl(StorageService storageService, BackupPluginConfig.RetentionConfig config, BackupAuditLogger auditLogger) {
        this.storageService = storageService;
        this.config = config;
        this.auditLogger = auditLogger;
    }

    @Override
    public void enforceRetention() throws IOException {
        List<BackupMetadata> backups = new ArrayList<>(storageService.listBackups());
        if (backups.isEmpty()) {
            return;
        }

        backups.sort(Comparator.comparing(BackupMetadata::createdAt));

        // Anything created strictly before now minus maxAgeDays is deleted; with 30 days, a backup
        // 31 days old goes.
        Instant oldestAllowed = Instant.now().minus(config.maxAgeDays(), ChronoUnit.DAYS);
        for (BackupMetadata metadata : backups) {
            if (metadata.createdAt().isBefore(oldestAllowed)) {
                storageService.deleteBackup(metadata.id());
                auditLogger.info("Retention removed backup due to age: " + metadata.id());
            }
        }

        // Listing again picks up the deletions made above.
        List<BackupMetadata> refreshed = new ArrayList<>(storageService.listBackups());
        refreshed.sort(Comparator.comparing(BackupMetadata::createdAt));

        // Removes from the oldest end, so 12 backups with a limit of 10 loses the two oldest.
        while (refreshed.size() > config.maxBackups()) {
            BackupMetadata first = refreshed.remove(0);
            storageService.deleteBackup(first.id());
            auditLogger.info("Retention removed backup due to count: " + first.id());
        }

        List<BackupMetadata> sizeCheck = new ArrayList<>(storageService.listBackups());
        sizeCheck.sort(Comparator.comparing(BackupMetadata::createdAt));
        long totalBytes = sizeCheck.stream().mapToLong(BackupMetadata::compressedBytes).sum();
        // A limit of 2 gives 2 × 1,073,741,824 = 2,147,483,648 bytes.
        long maxBytes = (long) (config.maxTotalSizeGb() * GIB);

        int index = 0;
        // Deletes oldest first until the total fits. Sizes come from the metadata, not from the
        // files on disk.
        while (totalBytes > maxBytes && index < sizeCheck.size()) {
            BackupMetadata metadata = sizeCheck.get(index++);
            storageService.deleteBackup(metadata.id());
            totalBytes -= metadata.compressedBytes();
            auditLogger.info("Retention removed backup due to total size: " + metadata.id());
        }
    }
}
