/*
 * Appends audit lines of the form "[time] [LEVEL] message" to audit.log in the given folder. info,
 * warn and error all go through one synchronized write, so concurrent callers of one logger append
 * whole lines one at a time. The constructor creates the folder up front, and each write opens the
 * file with CREATE and APPEND, so the file appears on the first message and grows for good.
 */
package com.cyvezo.exampleplugin.service.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Backup audit trail: timestamped lines appended to audit.log in the plugin data folder.
 */
public class BackupAuditLogger {
    /**
     * Local time to the second, with no zone.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path logFile;

    public BackupAuditLogger(Path dataFolder) throws IOException {
        Files.createDirectories(dataFolder);
        // Only the path is fixed here; the file itself is created by the first write.
        this.logFile = dataFolder.resolve("audit.log");
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void warn(String message) {
        write("WARN", message);
    }

    public void error(String message, Throwable error) {
        // Any stack trace goes on the line after the message, so a multi-line entry starts with a
        // single stamped line.
        StringWriter trace = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(trace));
        }
        write("ERROR", message + (error == null ? "" : System.lineSeparator() + trace));
    }

    /**
     * Audit failures never break a backup, so a write error is swallowed.
     */
    private synchronized void write(String level, String message) {
        // Every entry ends with the platform line separator, so the next append starts on a new
        // line.
        String line = "[" + TIMESTAMP.format(LocalDateTime.now()) + "] [" + level + "] " + message + System.lineSeparator();
        try {
            Files.writeString(logFile, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The audit trail is best effort.
        }
    }
}
