package com.cyvezo.exampleplugin.model;

public enum BackupStatus {
    /** Backup completed successfully. */
    SUCCESS,
    /** Backup failed. */
    FAILED,
    /** Backup was intentionally not created. */
    SKIPPED
}
