/*
 * Builds and unpacks ZIP archives with java.util.zip and only ever claims the "zip" format.
 * compress walks the staged folder, sorts the paths and writes one entry for each file or folder
 * with a forward-slash name relative to that folder. It sums the uncompressed bytes it copies and
 * reports them with the finished archive's size. extract reads the entries back in order, creating
 * folders and overwriting files under the destination. fallbackFormat names "zip" as the format
 * other services can switch to.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.service.CompressionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZIP archives with java.util.zip, always available; the fallback for every other format.
 */
public class ZipCompressionService implements CompressionService {

    @Override
    public CompressionResult compress(Path sourceDirectory, Path outputArchive, BackupPluginConfig.CompressionConfig config)
        throws IOException {
        // The archive's folder must exist before newOutputStream can create the file.
        Files.createDirectories(outputArchive.getParent());
        long sourceBytes = 0L;
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(sourceDirectory)) {
            // The source root itself gets no entry; the natural path order puts a folder before
            // its contents, for example "world" before "world/level.dat".
            paths = walk.filter(path -> !path.equals(sourceDirectory)).sorted().toList();
        }
        try (OutputStream out = Files.newOutputStream(outputArchive); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Uses the configured Deflater level; ZipOutputStream rejects values outside -1 to 9
            // with IllegalArgumentException.
            zip.setLevel(config.level());
            for (Path path : paths) {
                // Entry names are relative to the staged folder, with "/" on every platform.
                String name = sourceDirectory.relativize(path).toString().replace('\\', '/');
                if (Files.isDirectory(path)) {
                    // A trailing "/" marks a folder entry, which is what entry.isDirectory()
                    // checks on extract.
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    // Files.copy returns the bytes copied, so sourceBytes is the total
                    // uncompressed size; folders add nothing.
                    sourceBytes += Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
        // The size is read after the try block, once closing has written the archive's central
        // directory; reading it earlier would come out short.
        return new CompressionResult("zip", sourceBytes, Files.size(outputArchive));
    }

    @Override
    public void extract(Path archive, Path destinationDirectory, String format, BackupPluginConfig.CompressionConfig config)
        throws IOException {
        try (InputStream in = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entry names are resolved under the destination and normalized.
                Path target = destinationDirectory.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Creates the parent folders even when the archive has no entry for the folder
                    // itself.
                    Files.createDirectories(target.getParent());
                    // Copying from the ZipInputStream reads only the current entry's data, and an
                    // existing file is overwritten.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    @Override
    public boolean supportsFormat(String format, BackupPluginConfig.CompressionConfig config) {
        // Case-insensitive, so "ZIP" also matches; the compression config plays no part.
        return "zip".equalsIgnoreCase(format);
    }

    @Override
    public String fallbackFormat() {
        return "zip";
    }
}
