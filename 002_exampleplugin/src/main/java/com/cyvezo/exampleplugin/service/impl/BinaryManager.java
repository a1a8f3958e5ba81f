/*
 * Finds, checks and, when allowed, downloads an external archiver program for compression.
 * resolveBinary tries sources in a fixed order: the override path, the per-format configured path,
 * PATH directories, Windows install folders, the cached copy in the bin directory, then a
 * download. It stops at the first file found and returns it only if it runs with --help and exits
 * 0. initializeAsync runs that lookup in the background for 7z, so a download can finish before a
 * backup needs it. Exceptions are logged and become an empty result.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.util.ChecksumUtil;
import com.cyvezo.exampleplugin.util.RuntimePlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.bukkit.plugin.java.JavaPlugin;
import org.tukaani.xz.XZInputStream;

public class BinaryManager {
    /**
     * Copy buffer of 64 KiB used when streaming a download body to disk.
     */
    private static final int BUFFER_SIZE = 65_536;
    /**
     * Applied both as the client's connect timeout and as each download request's timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Last-resort candidate, appended after every configured and platform-specific URL.
     */
    private static final String GITHUB_7ZIP_FALLBACK = "https://github.com/ip7z/7zip/releases/latest";

    private final JavaPlugin plugin;
    /**
     * Directory under the plugin data folder that holds the cached binary, download payloads and
     * .part files.
     */
    private final Path binDir;
    private final HttpClient httpClient;

    /**
     * Create binary manager.
     *
     * @param plugin plugin instance
     */
    public BinaryManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.binDir = plugin.getDataFolder().toPath().resolve("bin");
        // NORMAL follows redirects except from HTTPS to HTTP, so a candidate URL answering with a
        // redirect is fetched from its final location.
        this.httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(REQUEST_TIMEOUT)
            .build();
    }

    /**
     * Prepare needed binaries asynchronously without blocking startup.
     *
     * @param config compression config
     * @return async completion
     */
    public CompletableFuture<Void> initializeAsync(BackupPluginConfig.CompressionConfig config) {
        // runAsync without an executor uses the common ForkJoinPool, so startup is not held;
        // exceptions are logged here rather than passed to the future.
        return CompletableFuture.runAsync(() -> {
            try {
                String format = config.formatForLevel().toLowerCase(Locale.ROOT);
                // Only a 7z target leads to a lookup, and the returned Optional is ignored, so
                // this call only warms the cache for later resolveBinary calls.
                if (!"7z".equals(format)) {
                    return;
                }
                resolveBinary(format, config);
            } catch (Exception ex) {
                plugin.getLogger().warning("Binary bootstrap failed: " + ex.getMessage() + ". ZIP fallback remains available.");
            }
        });
    }

    /**
     * Resolve binary path for a compression format.
     *
     * @param format format
     * @param config compression config
     * @return optional binary path
     */
    public Optional<Path> resolveBinary(String format, BackupPluginConfig.CompressionConfig config) {
        try {
            RuntimePlatform platform = RuntimePlatform.detect();
            plugin.getLogger().info("Detected platform: os=" + platform.os().id() + ", arch=" + platform.architecture().id());
            // An unsupported platform ends the search before any configured path is even
            // considered.
            if (!platform.isSupported()) {
                plugin.getLogger().warning("Unsupported runtime platform for external binaries.");
                return Optional.empty();
            }

            // A configured path counts only if it names an existing regular file; otherwise
            // resolveConfiguredPath gives null and the next source is tried.
            Path override = resolveConfiguredPath(config.binaryOverridePath());
            if (override != null) {
                plugin.getLogger().info("Using binary_override_path: " + override);
                // Once a source yields a file, its validation is final: a failing binary gives an
                // empty result instead of falling through to later sources.
                return validateBinary(format, override) ? Optional.of(override) : Optional.empty();
            }

            // Checked only when no override is set; the override wins for every format.
            Path configured = resolveConfiguredPath(config.binaryPathForFormat(format));
            if (configured != null) {
                plugin.getLogger().info("Using configured binary path for " + format + ": " + configured);
                return validateBinary(format, configured) ? Optional.of(configured) : Optional.empty();
            }

            // See resolveFromPath for the program names tried in each PATH directory.
            Path fromPath = resolveFromPath(format);
            if (fromPath != null) {
                return validateBinary(format, fromPath) ? Optional.of(fromPath) : Optional.empty();
            }

            // Only Windows has fixed install folders; on other systems this gives null.
            Path fromCommon = resolveFromCommonInstallLocations(format, platform.os());
            if (fromCommon != null) {
                return validateBinary(format, fromCommon) ? Optional.of(fromCommon) : Optional.empty();
            }

            // Caching and downloading apply only to 7z, and only when automatic download is
            // enabled in config.
            if (!"7z".equalsIgnoreCase(format) || !config.autoDownloadBinaries()) {
                return Optional.empty();
            }

            // The cached name depends on OS and architecture, so copies for different platforms
            // can sit side by side in binDir.
            Path cached = cachedSevenZipPath(platform);
            if (Files.isRegularFile(cached)) {
                // Executable permission is reapplied before the test run, since validation starts
                // the file as a process.
                ensureExecutable(cached, platform.os());
                if (validateBinary(format, cached)) {
                    return Optional.of(cached);
                }
                // A corrupt cached binary is removed and downloaded again.
                Files.delete(cached);
            }

            // The download is written to the cached path, so the next call finds it through the
            // branch above.
            Path downloaded = downloadSevenZip(platform, config, cached);
            return validateBinary(format, downloaded) ? Optional.of(downloaded) : Optional.empty();
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to resolve binary for format " + format + ": " + ex.getMessage());
            return Optional.empty();
        }
    }

    private Path downloadSevenZip(RuntimePlatform platform, BackupPluginConfig.CompressionConfig config, Path targetBinary)
        throws IOException, InterruptedException {
        // Must exist before payloads and .part files are written into it.
        Files.createDirectories(binDir);

        List<DownloadCandidate> candidates = sevenZipCandidates(platform, config);
        IOException lastIo = null;
        // Each candidate gets two attempts before the next is tried; an InterruptedException is
        // not caught here and ends the whole loop.
        for (DownloadCandidate candidate : candidates) {
            plugin.getLogger().info("Attempting binary download: " + candidate.url());
            for (int attempt = 1; attempt <= 2; attempt++) {
                try {
                    downloadAndInstall(candidate, targetBinary, platform.os());
                    plugin.getLogger().info("Binary download/install succeeded: " + targetBinary);
                    return targetBinary;
                } catch (IOException ex) {
                    lastIo = ex;
                    // Clears the cached path after a failed attempt, so a later call never
                    // validates a partial install.
                    Files.deleteIfExists(targetBinary);
                    plugin.getLogger().warning("Binary download failed (attempt " + attempt + ") from " + candidate.url() + ": " + ex.getMessage());
                }
            }
        }

        // Rethrows the last attempt's error, so the message logged by resolveBinary comes from the
        // final candidate tried.
        if (lastIo != null) {
            throw lastIo;
        }
        throw new IOException("No candidate URL available for platform " + platform);
    }

    private void downloadAndInstall(DownloadCandidate candidate, Path targetBinary, RuntimePlatform.OperatingSystem os)
        throws IOException, InterruptedException {
        // nanoTime keeps payload names distinct across calls; the finally block removes the
        // payload whether or not the install succeeds.
        Path payload = binDir.resolve("download-" + System.nanoTime() + ".tmp");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(candidate.url()))
                .GET()
                .timeout(REQUEST_TIMEOUT)
                .build();

            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Redirects were already followed, so any status of 400 or above is an error; the body
            // is closed first to release the connection.
            if (response.statusCode() >= 400) {
                response.body().close();
                throw new IOException("HTTP " + response.statusCode());
            }

            // Streams the body to disk in 64 KiB chunks, so the whole file never sits in memory.
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(payload)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }

            // The payload is hashed only when the candidate carries a non-blank SHA-256, and the
            // hex comparison ignores case.
            if (candidate.sha256() != null && !candidate.sha256().isBlank()) {
                String actual = ChecksumUtil.sha256(payload);
                if (!candidate.sha256().equalsIgnoreCase(actual)) {
                    throw new IOException("Checksum mismatch");
                }
            }

            // Installing through a .part file and a final move means the cached name is only
            // written once the file is complete and executable.
            Path tempTarget = binDir.resolve(targetBinary.getFileName().toString() + ".part");
            // Archives are unpacked to pull out one program; any other payload is taken as the
            // program itself.
            if (candidate.compressed()) {
                extractSevenZipBinaryFromTarXz(payload, tempTarget, os);
            } else {
                Files.move(payload, tempTarget, StandardCopyOption.REPLACE_EXISTING);
            }

            ensureExecutable(tempTarget, os);
            Files.move(tempTarget, targetBinary, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the payload no longer exists, so this delete does nothing;
            // after a failure it removes the partial download.
            Files.deleteIfExists(payload);
        }
    }

    /**
     * Decompresses XZ and reads the tar stream in one pass, without writing an intermediate tar
     * file.
     */
    private void extractSevenZipBinaryFromTarXz(Path tarXzFile, Path target, RuntimePlatform.OperatingSystem os) throws IOException {
        try (
            InputStream raw = Files.newInputStream(tarXzFile);
            XZInputStream xz = new XZInputStream(raw);
            TarArchiveInputStream tar = new TarArchiveInputStream(xz)
        ) {
            TarArchiveEntry entry;
            // Entries are scanned in archive order and the first matching file is written; for
            // example, entries readme.txt then 7zz would write 7zz to target.
            while ((entry = tar.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // On Windows only the two .exe names match; elsewhere the name must end in 7zz or
                // 7z, which also matches a path such as bin/7z.
                boolean isBinary = os == RuntimePlatform.OperatingSystem.WINDOWS
                    ? name.endsWith("7z.exe") || name.endsWith("7za.exe")
                    : name.endsWith("7zz") || name.endsWith("7z");

                if (!isBinary) {
                    continue;
                }

                try (OutputStream out = Files.newOutputStream(target)) {
                    // The tar stream is bounded to the current entry, so transferTo copies only
                    // this file's bytes.
                    tar.transferTo(out);
                }
                return;
            }
        }

        // Reached when the archive ends without a matching entry; the caller's catch treats this
        // as a failed attempt.
        throw new IOException("Could not find 7-Zip binary inside archive");
    }

    /**
     * Order matters: the configured URL is tried first, then the platform build, then the
     * fallback.
     */
    private List<DownloadCandidate> sevenZipCandidates(RuntimePlatform platform, BackupPluginConfig.CompressionConfig config) {
        List<DownloadCandidate> result = new ArrayList<>();

        String configured = config.sevenZipDownloadUrl();
        if (configured != null && !configured.isBlank()) {
            // A configured URL counts as compressed only if it ends in .tar.xz; anything else is
            // installed as the program file itself.
            result.add(new DownloadCandidate(configured, configured.endsWith(".tar.xz"), ""));
        }

        // Ids are compared as plain strings, so any os/arch pair without a branch below gets only
        // the configured URL and the fallback.
        String os = platform.os().id();
        String arch = platform.architecture().id();

        // Windows builds are taken as ready-to-run files, while the Linux and macOS builds are
        // tar.xz archives.
        if ("windows".equals(os) && "x86_64".equals(arch)) {
            result.add(new DownloadCandidate("https://www.7-zip.org/a/7z2408-x64.exe", false, ""));
        } else if ("windows".equals(os) && "x86".equals(arch)) {
            result.add(new DownloadCandidate("https://www.7-zip.org/a/7z2408.exe", false, ""));
        } else if ("linux".equals(os) && "x86_64".equals(arch)) {
            result.add(new DownloadCandidate("https://www.7-zip.org/a/7z2408-linux-x64.tar.xz", true, ""));
        } else if ("linux".equals(os) && "arm64".equals(arch)) {
            result.add(new DownloadCandidate("https://www.7-zip.org/a/7z2408-linux-arm64.tar.xz", true, ""));
        } else if ("mac".equals(os) && ("x86_64".equals(arch) || "arm64".equals(arch))) {
            result.add(new DownloadCandidate("https://www.7-zip.org/a/7z2408-mac.tar.xz", true, ""));
        }

        result.add(new DownloadCandidate(GITHUB_7ZIP_FALLBACK, false, ""));
        return result;
    }

    /**
     * Example: os id linux and arch id x86_64 give bin/7z-linux-x86_64; on Windows the name gains
     * .exe.
     */
    private Path cachedSevenZipPath(RuntimePlatform platform) {
        String base = "7z-" + platform.os().id() + "-" + platform.architecture().id();
        if (platform.os() == RuntimePlatform.OperatingSystem.WINDOWS) {
            return binDir.resolve(base + ".exe");
        }
        return binDir.resolve(base);
    }

    private Path resolveConfiguredPath(String binaryPath) {
        if (binaryPath == null || binaryPath.isBlank()) {
            return null;
        }

        // Relative paths resolve against the server process's working directory before being made
        // absolute.
        Path path = Path.of(binaryPath);
        if (!Files.isRegularFile(path)) {
            return null;
        }

        return path.toAbsolutePath().normalize();
    }

    /**
     * Grants read and execute to everyone and write to the owner, the equivalent of mode 755;
     * Windows needs no change.
     */
    private void ensureExecutable(Path binary, RuntimePlatform.OperatingSystem os) throws IOException {
        if (os == RuntimePlatform.OperatingSystem.WINDOWS) {
            return;
        }

        try {
            Files.setPosixFilePermissions(binary, Set.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,
                PosixFilePermission.GROUP_EXECUTE,
                PosixFilePermission.OTHERS_READ,
                PosixFilePermission.OTHERS_EXECUTE
            ));
        } catch (UnsupportedOperationException ignored) {
            // Used on file systems without POSIX attributes; the false argument sets the flag for
            // all users, not only the owner.
            binary.toFile().setExecutable(true, false);
        }
    }

    /**
     * A binary counts as valid when it starts and exits 0 with --help; its output is discarded, so
     * no pipe can fill up and stall waitFor.
     */
    private boolean validateBinary(String format, Path binary) {
        try {
            Process process = new ProcessBuilder(binary.toString(), "--help")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
            // No input: a program that reads it gets end of input at once.
            process.getOutputStream().close();
            // Blocks the calling thread until the program exits.
            int code = process.waitFor();
            if (code != 0) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            // Start failures, such as a file that cannot be executed, also give false.
            plugin.getLogger().warning("Binary validation failed for " + format + " at " + binary + ": " + ex.getMessage());
            return false;
        }
    }

    private Path resolveFromPath(String format) {
        // The OS is read from os.name here, not from RuntimePlatform; any name containing win
        // counts as Windows.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // For 7z several program names are tried; any other format looks for tar.
        String[] candidates = "7z".equalsIgnoreCase(format)
            ? (windows ? new String[]{"7z.exe", "7za.exe", "7zr.exe"} : new String[]{"7zz", "7z", "7za", "7zr"})
            : (windows ? new String[]{"tar.exe"} : new String[]{"tar"});

        String pathEnv = System.getenv("PATH");
        if (pathEnv == null || pathEnv.isBlank()) {
            return null;
        }

        // Directories are tried in PATH order and names in array order within each, so
        // /usr/bin/7zz beats /usr/bin/7z and any later directory.
        String[] dirs = pathEnv.split(File.pathSeparator);
        for (String dir : dirs) {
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
     * Windows only; candidates are checked in list order and the first existing file wins.
     */
    private Path resolveFromCommonInstallLocations(String format, RuntimePlatform.OperatingSystem os) {
        if (os != RuntimePlatform.OperatingSystem.WINDOWS) {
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

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    /**
     * A blank sha256 skips the checksum check, and compressed selects tar.xz extraction over a
     * plain move.
     */
    private record DownloadCandidate(String url, boolean compressed, String sha256) {
    }
}
