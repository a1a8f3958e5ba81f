/*
 * Immutable record of one stored backup archive, holding its location, format, parent link, sizes
 * and checksum.
 */
package com.cyvezo.exampleplugin.model;

import java.nio.file.Path;
import java.time.Instant;

public record BackupMetadata(
    String id,
    Instant createdAt,
    Path archivePath,
    String format,
    boolean incremental,
    String parentId,
    long rawBytes,
    long compressedBytes,
    String checksum
) {
}
