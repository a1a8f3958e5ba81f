/*
 * Immutable outcome of one backup run, with its status, timing, sizes and checksum.
 */
package com.cyvezo.exampleplugin.model;

public record BackupResult(
    BackupStatus status,
    String backupId,
    String message,
    long durationMillis,
    long rawBytes,
    long compressedBytes,
    String checksum
) {
}
