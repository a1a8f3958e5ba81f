/*
 * Holds one player complaint: who reported whom, the reason and the creation time, plus a review
 * state (status, reviewer name, review time) that starts as PENDING. The public constructor makes
 * a new report with a random id and the current time. The package-private constructor rebuilds a
 * saved report, and setStatus followed by setHandledAt restores its review. The formatting methods
 * turn the times into short day-month-year hour:minute strings for chat and logs.
 */
package com.cyvezo.exampleplugin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public class PlayerReport {
    private final UUID reportId;
    private final UUID reporterUuid;
    private final String reporterName;
    private final UUID reportedUuid;
    private final String reportedName;
    private final String reason;
    private final LocalDateTime timestamp;
    /**
     * Only these three fields change after construction; handledBy and handledAt stay null until
     * setStatus is called.
     */
    private ReportStatus status;
    private String handledBy;
    private LocalDateTime handledAt;

    /**
     * Each constant carries a Russian label that toString shows, while ReportManager saves and
     * reloads the constant name(), so renaming a constant breaks loading of saved reports.
     */
    public enum ReportStatus {
        PENDING("Ожидает"),
        ACCEPTED("Принят"),
        REJECTED("Отклонен");

        private final String displayName;

        ReportStatus(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public PlayerReport(UUID reporterUuid, String reporterName, UUID reportedUuid, String reportedName, String reason) {
        // Each report created this way gets a fresh random id and the current time, so two reports
        // made at the same moment still have distinct ids.
        this(UUID.randomUUID(), reporterUuid, reporterName, reportedUuid, reportedName, reason, LocalDateTime.now());
    }

    // Конструктор с известным ID и временем (для загрузки сохранённых репортов)
    PlayerReport(UUID reportId, UUID reporterUuid, String reporterName, UUID reportedUuid, String reportedName, String reason,
                 LocalDateTime timestamp) {
        this.reportId = reportId;
        this.reporterUuid = reporterUuid;
        this.reporterName = reporterName;
        this.reportedUuid = reportedUuid;
        this.reportedName = reportedName;
        this.reason = reason;
        // A new report is stamped with the current time; a saved one keeps its saved time.
        this.timestamp = timestamp;
        // Every report, new or loaded, starts PENDING; a loader that wants another status must
        // call setStatus afterwards.
        this.status = ReportStatus.PENDING;
    }

    // Геттеры
    public UUID getReportId() { return reportId; }
    public UUID getReporterUuid() { return reporterUuid; }
    public String getReporterName() { return reporterName; }
    public UUID getReportedUuid() { return reportedUuid; }
    public String getReportedName() { return reportedName; }
    public String getReason() { return reason; }
    public LocalDateTime getTimestamp() { return timestamp; }
    public ReportStatus getStatus() { return status; }
    public String getHandledBy() { return handledBy; }
    public LocalDateTime getHandledAt() { return handledAt; }

    // Методы обработки
    public void setStatus(ReportStatus status, String handledBy) {
        this.status = status;
        this.handledBy = handledBy;
        // The time is always the moment of the call, so a loader must call setHandledAt after this
        // to keep the saved time.
        this.handledAt = LocalDateTime.now();
    }

    // Время обработки из файла (для загрузки сохранённых репортов)
    void setHandledAt(LocalDateTime handledAt) { this.handledAt = handledAt; }

    public String getFormattedTimestamp() {
        // The pattern gives a two-digit day and month, a four-digit year and a 24-hour clock to
        // the minute, with seconds dropped.
        return timestamp.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    public String getFormattedHandledAt() {
        // An unhandled report has a null handledAt and gets an empty string, so callers can print
        // the result without a null check.
        return handledAt != null ? handledAt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) : "";
    }

    @Override
    public String toString() {
        // Only the first 8 characters of the id are printed, the same short form that
        // ReportManager.findReportId accepts.
        return String.format("Report[%s]: %s -> %s (%s) - %s [%s]",
                reportId.toString().substring(0, 8),
                reporterName,
                reportedName,
                reason,
                getFormattedTimestamp(),
                status.getDisplayName());
    }
}
