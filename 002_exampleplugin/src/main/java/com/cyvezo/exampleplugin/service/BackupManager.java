package com.cyvezo.exampleplugin.service;

import com.cyvezo.exampleplugin.model.BackupMetadata;
import com.cyvezo.exampleplugin.model.BackupReason;
import com.cyvezo.exampleplugin.model.BackupResult;
import com.cyvezo.exampleplugin.model.RestoreResult;
import com.cyvezo.exampleplugin.model.RestoreScope;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface BackupManager {
    /**
     * Run a backup.
     *
     * @param reason reason that triggered the backup
     * @return async backup result future
     */
    CompletableFuture<BackupResult> runBackup(BackupReason reason);

    /**
     * Check if any backup is currently running.
     *
     * @return true when backup is active
     */
    boolean isBackupRunning();

    /**
     * List backup metadata records.
     *
     * @return available backups
     */
    List<BackupMetadata> listBackups();

    /**
     * Delete backup artifacts by identifier.
     *
     * @param backupId backup id
     * @return true when backup artifacts were removed
     */
    boolean deleteBackup(String backupId);

    /**
     * Restore server files from backup.
     *
     * @param backupId backup id
     * @param scope restore scope
     * @param confirmed true once the restore has been confirmed
     * @return restore result future
     */
    CompletableFuture<RestoreResult> restoreBackup(String backupId, RestoreScope scope, boolean confirmed);
}
