/*
 * Stores backups on the local file system. Archives sit at the backups root, with per-backup YAML
 * metadata in ".meta" and manifests in ".manifest" below it. Staging directories and in-progress
 * ".part" archives go under a separate temp root. Every path is derived only from the backup id
 * and format, so the same id always maps to the same files. An archive is written to its temp
 * path, moved into place by commitArchive and described by writeMetadata; listBackups reads every
 * metadata file and sorts the results newest first.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.model.BackupMetadata;
import com.cyvezo.exampleplugin.service.StorageService;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

public class LocalStorageService implements StorageService {
    private final Path backupsRoot;
    private final Path tempRoot;
    private final Path metadataRoot;
    private final Path manifestRoot;

    /**
     * Only stores paths; nothing is created on disk until ensureStructure runs.
     */
    public LocalStorageService(Path backupsRoot, Path tempRoot) {
        this.backupsRoot = backupsRoot;
        this.tempRoot = tempRoot;
        this.metadataRoot = backupsRoot.resolve(".meta");
        this.manifestRoot = backupsRoot.resolve(".manifest");
    }

    @Override
    public void ensureStructure() throws IOException {
        // createDirectories accepts directories that already exist, so repeated calls change
        // nothing; listBackups calls this before every listing.
        Files.createDirectories(backupsRoot);
        Files.createDirectories(tempRoot);
        Files.createDirectories(metadataRoot);
        Files.createDirectories(manifestRoot);
    }

    @Override
    public Path createStagingDirectory(String backupId) throws IOException {
        Path dir = tempRoot.resolve("staging-" + backupId);
        Files.createDirectories(dir);
        return dir;
    }

    @Override
    public Path finalArchivePath(String backupId, String format) {
        // For example, id "abc" with format "7z" gives <backupsRoot>/abc.7z.
        return backupsRoot.resolve(backupId + "." + format);
    }

    @Override
    public Path tempArchivePath(String backupId, String format) {
        // For example, id "abc" with format "tar" gives <tempRoot>/abc.tar.part.
        return tempRoot.resolve(backupId + "." + format + ".part");
    }

    @Override
    public Path metadataPath(String backupId) {
        return metadataRoot.resolve(backupId + ".yml");
    }

    @Override
    public Path manifestPath(String backupId) {
        return manifestRoot.resolve(backupId + ".yml");
    }

    @Override
    public void commitArchive(Path tempArchive, Path finalArchive) throws IOException {
        Files.createDirectories(finalArchive.getParent());
        try {
            // An atomic move is tried first, so the final name never shows a half-moved archive.
            // Where the file system rejects atomic moves, such as across volumes, a plain move
            // replaces it.
            Files.move(tempArchive, finalArchive,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tempArchive, finalArchive, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void writeMetadata(BackupMetadata metadata) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("id", metadata.id());
        // Time is stored as epoch milliseconds, and readMetadata converts it back.
        yml.set("created_at", metadata.createdAt().toEpochMilli());
        yml.set("archive_path", metadata.archivePath().toString());
        yml.set("format", metadata.format());
        yml.set("incremental", metadata.incremental());
        yml.set("parent_id", metadata.parentId());
        yml.set("raw_bytes", metadata.rawBytes());
        yml.set("compressed_bytes", metadata.compressedBytes());
        yml.set("checksum", metadata.checksum());
        // The file name comes from the metadata's own id, so a later readMetadata with that id
        // finds it.
        yml.save(metadataPath(metadata.id()).toFile());
    }

    @Override
    public Optional<BackupMetadata> readMetadata(String backupId) throws IOException {
        Path path = metadataPath(backupId);
        if (!Files.exists(path)) {
            return Optional.empty();
        }

        // Missing keys fall back to defaults: the id from the argument, time 0, the archive path
        // as if the format were zip, format zip, not incremental, sizes 0 and an empty checksum.
        // parent_id has no default, so a missing key gives null.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(path.toFile());
        return Optional.of(new BackupMetadata(
            yml.getString("id", backupId),
            Instant.ofEpochMilli(yml.getLong("created_at", 0L)),
            Path.of(yml.getString("archive_path", finalArchivePath(backupId, "zip").toString())),
            yml.getString("format", "zip"),
            yml.getBoolean("incremental", false),
            yml.getString("parent_id"),
            yml.getLong("raw_bytes", 0L),
            yml.getLong("compressed_bytes", 0L),
            yml.getString("checksum", "")
        ));
    }

    @Override
    public List<BackupMetadata> listBackups() throws IOException {
        ensureStructure();
        List<BackupMetadata> backups = new ArrayList<>();
        try (Stream<Path> files = Files.list(metadataRoot)) {
            // toList collects the names before readMetadata runs for each one.
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".yml")).toList()) {
                // The id is the file name with ".yml" removed, so "abc.yml" gives "abc".
                String id = file.getFileName().toString().replace(".yml", "");
                readMetadata(id).ifPresent(backups::add);
            }
        }
        // Newest first by createdAt.
        backups.sort(Comparator.comparing(BackupMetadata::createdAt).reversed());
        return backups;
    }

    @Override
    public boolean deleteBackup(String backupId) throws IOException {
        // The archive's location comes from the metadata, so without metadata only the metadata
        // and manifest files are tried.
        Optional<BackupMetadata> metadata = readMetadata(backupId);
        boolean deleted = false;
        if (metadata.isPresent()) {
            deleted |= Files.deleteIfExists(metadata.get().archivePath());
        }
        deleted |= Files.deleteIfExists(metadataPath(backupId));
        deleted |= Files.deleteIfExists(manifestPath(backupId));
        // True if any of the up to three files existed and was removed; false if none did.
        return deleted;
    }

    @Override
    public Path backupsRoot() {
        return backupsRoot;
    }

    @Override
    public Path tempRoot() {
        return tempRoot;
    }
}
