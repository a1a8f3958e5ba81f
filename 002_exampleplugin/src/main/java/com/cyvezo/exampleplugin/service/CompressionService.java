package com.cyvezo.exampleplugin.service;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;

import java.io.IOException;
import java.nio.file.Path;

public interface CompressionService {
    /**
     * Compress a directory into an archive.
     *
     * @param sourceDirectory directory to archive
     * @param outputArchive target archive path
     * @param config compression config
     * @return compression result metadata
     * @throws IOException if archive creation fails
     * @throws InterruptedException if process execution is interrupted
     */
    CompressionResult compress(Path sourceDirectory, Path outputArchive, BackupPluginConfig.CompressionConfig config)
        throws IOException, InterruptedException;

    /**
     * Extract an archive into a destination directory.
     *
     * @param archive existing archive
     * @param destinationDirectory extraction root
     * @param format archive format
     * @param config compression config
     * @throws IOException if extraction fails
     * @throws InterruptedException if process execution is interrupted
     */
    void extract(Path archive, Path destinationDirectory, String format, BackupPluginConfig.CompressionConfig config)
        throws IOException, InterruptedException;

    /**
     * Check if a compression format is available in this runtime.
     *
     * @param format format name
     * @param config compression config
     * @return true when supported
     */
    boolean supportsFormat(String format, BackupPluginConfig.CompressionConfig config);

    /**
     * Return fallback backup format.
     *
     * @return fallback format token
     */
    String fallbackFormat();

    /**
     * Compression result details.
     *
     * @param effectiveFormat format actually used to create the archive
     * @param sourceBytes bytes staged before compression
     * @param compressedBytes bytes written to the archive
     */
    record CompressionResult(String effectiveFormat, long sourceBytes, long compressedBytes) {
    }
}
