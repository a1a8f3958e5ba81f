/*
 * Resolves an executable for the compression format that the configured level selects, and returns
 * a config whose binary path for that format points at it. A format other than zip is tried in a
 * fixed order: the configured path if that file exists, then each PATH directory, then fixed
 * Windows install paths, then an optional download into the plugin's bin folder. The first match
 * wins and is stored as an absolute path. Every step that finds nothing, and any exception,
 * returns the input config unchanged and logs a warning that says it falls back to zip. The class
 * has no state and only static methods.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class ExternalBinaryBootstrapService {
    /**
     * Copy buffer for downloads: 64 × 1024 = 65,536 bytes per read.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private ExternalBinaryBootstrapService() {
    }

    /**
     * Returns either the original config or a copy built with withCompression, so callers must use
     * the returned value. A configured file that exists takes precedence over anything on PATH.
     */
    public static BackupPluginConfig ensureBinaryOnStartup(JavaPlugin plugin, BackupPluginConfig config) {
        BackupPluginConfig.CompressionConfig compression = config.compression();
        String requestedFormat = compression.formatForLevel();
        // Zip needs no external binary, so the config passes through untouched. The comparison
        // ignores case, so "ZIP" also returns here.
        if ("zip".equalsIgnoreCase(requestedFormat)) {
            return config;
        }

        try {
            // Only existence is checked here, not whether the file is executable or a regular
            // file.
            Path existing = resolveConfiguredBinary(compression.binaryPathForFormat(requestedFormat));
            if (existing != null) {
                return config.withCompression(compression.withBinaryPathForFormat(requestedFormat, existing.toAbsolutePath().toString()));
            }

            Path fromPath = resolveFromPath(requestedFormat);
            if (fromPath != null) {
                return config.withCompression(compression.withBinaryPathForFormat(requestedFormat, fromPath.toAbsolutePath().toString()));
            }

            Path fromCommonLocations = resolveFromCommonInstallLocations(requestedFormat);
            if (fromCommonLocations != null) {
                return config.withCompression(compression.withBinaryPathForFormat(requestedFormat, fromCommonLocations.toAbsolutePath().toString()));
            }

            // Reached only when nothing local was found, so with auto-download off there is
            // nothing left to try.
            if (!compression.autoDownloadBinaryOnStartup()) {
                plugin.getLogger().warning("Compression level selects " + requestedFormat
                    + " but no external binary is configured. Falling back to zip.");
                return config;
            }

            String downloadUrl = compression.downloadUrlForFormat(requestedFormat);
            if (downloadUrl == null || downloadUrl.isBlank()) {
                plugin.getLogger().warning("Compression level selects " + requestedFormat
                    + " but no download URL is configured. Falling back to zip.");
                return config;
            }

            // Download failures throw and end in the catch below, which returns the unchanged
            // config.
            Path binaryPath = downloadBinary(plugin, requestedFormat, downloadUrl);
            plugin.getLogger().info("Downloaded " + requestedFormat + " binary to " + binaryPath);
            return config.withCompression(compression.withBinaryPathForFormat(requestedFormat, binaryPath.toAbsolutePath().toString()));
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to bootstrap external compression binary: "
                + ex.getMessage() + ". Falling back to zip.");
            return config;
        }
    }

    /**
     * Returns null for a null, blank or nonexistent path. A directory that exists is returned as
     * is.
     */
    private static Path resolveConfiguredBinary(String binaryPath) {
        if (binaryPath == null || binaryPath.isBlank()) {
            return null;
        }

        Path path = Path.of(binaryPath);
        if (!Files.exists(path)) {
            return null;
        }
        return path;
    }

    private static Path downloadBinary(JavaPlugin plugin, String format, String downloadUrl) throws IOException,
        URISyntaxException {
        // Files go under <dataFolder>/bin. createDirectories does nothing if the folder already
        // exists.
        Path binDir = plugin.getDataFolder().toPath().resolve("bin");
        Files.createDirectories(binDir);

        String fileName = selectFileName(format);
        Path target = binDir.resolve(fileName);
        // The download goes to a ".tmp" sibling first, so a partial file never sits under the
        // target name.
        Path temp = binDir.resolve(fileName + ".tmp");
        URI uri = new URI(downloadUrl);

        // try-with-resources closes both streams before the move. An exception during the copy
        // skips the move and leaves the .tmp file behind.
        try (InputStream in = uri.toURL().openStream(); OutputStream out = Files.newOutputStream(temp)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        // REPLACE_EXISTING overwrites an earlier download with the same name.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        // Grants execute permission to all users (ownerOnly is false). The boolean result is
        // ignored.
        target.toFile().setExecutable(true, false);
        return target;
    }

    private static String selectFileName(String format) {
        // Windows is detected by "win" anywhere in the lower-cased os.name. A missing property
        // gives "" and counts as non-Windows.
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        if ("7z".equalsIgnoreCase(format)) {
            // Any format other than 7z gets the tar name, so on Linux "tar" gives "backup-tar".
            return windows ? "backup-7z.exe" : "backup-7z";
        }
        return windows ? "backup-tar.exe" : "backup-tar";
    }

    /**
     * Walks PATH directories in order and, within each one, the candidate names in order; the
     * first regular file wins. On Linux, a directory holding both 7z and 7zz yields 7zz.
     */
    private static Path resolveFromPath(String format) {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        String[] candidates;
        if ("7z".equalsIgnoreCase(format)) {
            candidates = windows ? new String[]{"7z.exe", "7za.exe", "7zr.exe"} : new String[]{"7zz", "7z", "7za", "7zr"};
        } else {
            candidates = windows ? new String[]{"tar.exe"} : new String[]{"tar"};
        }

        String pathEnv = System.getenv("PATH");
        if (pathEnv == null || pathEnv.isBlank()) {
            return null;
        }

        // Entries are split on the platform separator (":" or ";"). Empty entries, such as the one
        // in "a::b", are skipped.
        for (String dir : pathEnv.split(File.pathSeparator)) {
            if (dir == null || dir.isBlank()) {
                continue;
            }
            for (String candidate : candidates) {
                Path candidatePath = Path.of(dir, candidate);
                if (Files.isRegularFile(candidatePath)) {
                    return candidatePath.toAbsolutePath().normalize();
                }
            }
        }
        return null;
    }

    /**
     * Only Windows has fixed fallback paths; on any other system this returns null at once.
     */
    private static Path resolveFromCommonInstallLocations(String format) {
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        if (!windows) {
            return null;
        }

        List<Path> candidates = new ArrayList<>();
        if ("7z".equalsIgnoreCase(format)) {
            candidates.add(Path.of("C:/Program Files/7-Zip/7z.exe"));
            candidates.add(Path.of("C:/Program Files (x86)/7-Zip/7z.exe"));
            candidates.add(Path.of("C:/ProgramData/chocolatey/bin/7z.exe"));
        } else {
            candidates.add(Path.of("C:/Windows/System32/tar.exe"));
            candidates.add(Path.of("C:/Program Files/Git/usr/bin/tar.exe"));
        }

        // The first regular file in list order is returned as an absolute, normalized path.
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        return null;
    }
}
