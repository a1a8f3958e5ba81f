package com.cyvezo.exampleplugin.service;

import com.cyvezo.exampleplugin.model.BackupMetadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface StorageService {
    /**
     * Ensure storage structure exists.
     *
     * @throws IOException when initialization fails
     */
    void ensureStructure() throws IOException;

    /**
     * Create a staging directory for a backup.
     *
     * @param backupId backup id
     * @return staging directory path
     * @throws IOException if directory creation fails
     */
    Path createStagingDirectory(String backupId) throws IOException;

    /**
     * Resolve final archive path for a backup id.
     *
     * @param backupId backup id
     * @param format compression format
     * @return archive path
     */
    Path finalArchivePath(String backupId, String format);

    /**
     * Resolve temporary archive path for a backup id.
     *
     * @param backupId backup id
     * @param format compression format
     * @return temporary archive path
     */
    Path tempArchivePath(String backupId, String format);

    /**
     * Resolve metadata path for a backup id.
     *
     * @param backupId backup id
     * @return metadata path
     */
    Path metadataPath(String backupId);

    /**
     * Resolve manifest path for a backup id.
     *
     * @param backupId backup id
     * @return manifest path
     */
    Path manifestPath(String backupId);

    /**
     * Move temp archive into final location.
     *
     * @param temp temporary archive
     * @param target final archive
     * @throws IOException if move fails
     */
    void commitArchive(Path temp, Path target) throws IOException;

    /**
     * Persist backup metadata.
     *
     * @param metadata metadata to save
     * @throws IOException if metadata cannot be written
     */
    void writeMetadata(BackupMetadata metadata) throws IOException;

    /**
     * Read metadata by backup id.
     *
     * @param backupId backup id
     * @return optional metadata record
     * @throws IOException if metadata cannot be read
     */
    Optional<BackupMetadata> readMetadata(String backupId) throws IOException;

    /**
     * Read metadata records.
     *
     * @return metadata list
     * @throws IOException if metadata set cannot be loaded
     */
    List<BackupMetadata> listBackups() throws IOException;

    /**
     * Delete backup artifacts by id.
     *
     * @param backupId backup id
     * @return true when something was deleted
     * @throws IOException if deletion fails
     */
    boolean deleteBackup(String backupId) throws IOException;

    /**
     * Get configured backup root directory.
     *
     * @return backups root path
     */
    Path backupsRoot();

    /**
     * Get configured temp root directory.
     *
     * @return temp root path
     */
    Path tempRoot();
}
