/*
 * Compresses and extracts backups by running an external 7z or tar executable as a child process.
 * On compression the format comes from the archive's file name; on extraction the caller passes it
 * in. The BinaryManager supplies the executable, and when it has none the result is an
 * IOException. Commands are built as argument lists and run in a chosen working directory, so "."
 * names the source tree, and success is judged only by exit code 0. supportsFormat reports whether
 * a tar or 7z binary can be resolved, and fallbackFormat names zip.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.service.CompressionService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ExternalBinaryCompressionService implements CompressionService {
    private final BinaryManager binaryManager;

    public ExternalBinaryCompressionService(BinaryManager binaryManager) {
        this.binaryManager = binaryManager;
    }

    @Override
    public CompressionResult compress(Path sourceDir, Path targetArchive, BackupPluginConfig.CompressionConfig config)
        throws IOException, InterruptedException {
        // The format is taken from the file name, so a temp path such as "id.7z.part" still
        // compresses as 7z.
        String format = targetFormat(targetArchive);
        Path binary = resolveBinary(format, config);
        Files.createDirectories(targetArchive.getParent());

        // Source size is measured before the process runs and counts regular files only.
        long sourceBytes = sizeOf(sourceDir);
        List<String> command = buildCompressCommand(binary, format, targetArchive, sourceDir, config);

        // The process runs with sourceDir as its working directory, which is why both command
        // forms archive "." rather than an absolute path.
        runProcess(command, sourceDir);

        // The result holds the format, the summed source bytes and the archive's size on disk once
        // the process has exited.
        return new CompressionResult(format, sourceBytes, Files.size(targetArchive));
    }

    @Override
    public void extract(Path archive, Path destinationDir, String format, BackupPluginConfig.CompressionConfig config)
        throws IOException, InterruptedException {
        Path binary = resolveBinary(format, config);
        Files.createDirectories(destinationDir);

        List<String> command = buildExtractCommand(binary, format, archive, destinationDir);
        // The destination also serves as the working directory.
        runProcess(command, destinationDir);
    }

    @Override
    public boolean supportsFormat(String format, BackupPluginConfig.CompressionConfig config) {
        // Only tar and 7z are handled here, ignoring case, so "7Z" is checked as "7z".
        String normalized = format.toLowerCase();
        if (!normalized.equals("tar") && !normalized.equals("7z")) {
            return false;
        }
        // Availability is probed by resolving the binary, with its IOException mapped to false.
        try {
            resolveBinary(normalized, config);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public String fallbackFormat() {
        return "zip";
    }

    private static List<String> buildCompressCommand(
        Path binary,
        String format,
        Path archive,
        Path sourceDir,
        BackupPluginConfig.CompressionConfig cfg
    ) {
        List<String> command = new ArrayList<>();
        command.add(binary.toString());

        // 7z: "a" adds files, -t7z sets the type, -mx takes the configured level as is, and -ms
        // switches solid mode. Level 9 with solid on gives [bin, a, -t7z, -mx=9, -ms=on, archive,
        // .].
        if ("7z".equals(format)) {
            command.add("a");
            command.add("-t7z");
            command.add("-mx=" + cfg.level());
            if (cfg.solid()) {
                command.add("-ms=on");
            } else {
                command.add("-ms=off");
            }
            command.add(archive.toString());
            command.add(".");
            return command;
        }

        // Every non-7z format gets tar's create form: -cf with the archive, then ".".
        command.add("-cf");
        command.add(archive.toString());
        command.add(".");
        return command;
    }

    private static List<String> buildExtractCommand(
        Path binary,
        String format,
        Path archive,
        Path destination
    ) {
        List<String> command = new ArrayList<>();
        command.add(binary.toString());

        // 7z extraction: x keeps stored paths, -y answers yes to prompts, and -o is joined to the
        // directory with no space.
        if ("7z".equals(format)) {
            command.add("x");
            command.add(archive.toString());
            command.add("-y");
            command.add("-o" + destination.toString());
            return command;
        }

        // tar: -xf reads the archive, and -C changes into the destination before writing.
        command.add("-xf");
        command.add(archive.toString());
        command.add("-C");
        command.add(destination.toString());
        return command;
    }

    private static void runProcess(List<String> command, Path workDir) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workDir.toFile());
        // stderr is merged into stdout, so the one redirect below covers both.
        pb.redirectErrorStream(true);
        // Nothing reads the archiver's output, so it is discarded rather than left to fill the pipe.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        // Blocks the calling thread until the archiver exits; an interrupt surfaces as
        // InterruptedException.
        int code = process.waitFor();
        if (code != 0) {
            throw new IOException("External compression process failed with exit code " + code);
        }
    }

    /**
     * Files that vanish or cannot be sized during the walk count as 0 bytes instead of failing the
     * whole sum.
     */
    private static long sizeOf(Path sourceDir) throws IOException {
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            return walk
                .filter(Files::isRegularFile)
                .mapToLong(path -> {
                    try {
                        return Files.size(path);
                    } catch (IOException ex) {
                        return 0L;
                    }
                })
                .sum();
        }
    }

    /**
     * Turns an empty Optional from the BinaryManager into an IOException that names the format.
     */
    private Path resolveBinary(String format, BackupPluginConfig.CompressionConfig config) throws IOException {
        return binaryManager.resolveBinary(format, config)
            .orElseThrow(() -> new IOException("No executable found for format " + format));
    }

    private static String targetFormat(Path archive) {
        String fileName = archive.getFileName().toString().toLowerCase();
        // Strips one trailing ".part" before checking the extension, so "id.tar.part" becomes
        // "id.tar" and then "tar".
        if (fileName.endsWith(".part")) {
            fileName = fileName.substring(0, fileName.length() - ".part".length());
        }
        if (fileName.endsWith(".7z")) {
            return "7z";
        }
        if (fileName.endsWith(".tar")) {
            return "tar";
        }
        // Any other name, including one with no extension, is reported as zip.
        return "zip";
    }

}
