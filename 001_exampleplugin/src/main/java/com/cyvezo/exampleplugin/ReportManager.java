/*
 * Keeps every player report in memory, keyed by report id, and mirrors it to reports.yml in the
 * plugin data folder. The constructor first makes sure the file exists and then loads it.
 * submitReport, handleReport and deleteReport each change the map and then rewrite the whole file
 * through saveReports. submitReport also applies a per-reporter cooldown that is held only in
 * memory, and it messages online holders of the natsuki.reports permission. handleReport tells the
 * reporter the outcome if they are online, and lookups accept either a full id or the 8-character
 * prefix shown to players.
 */
package com.cyvezo.exampleplugin;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ReportManager {
    private final NatsukiCheatChecker plugin;
    /**
     * A HashMap has no defined iteration order, so the saved file and getAllReports are in no
     * particular order; getPendingReports sorts explicitly.
     */
    private final Map<UUID, PlayerReport> reports = new HashMap<>();
    /**
     * Holds the epoch-millisecond time of each reporter's last accepted report. It is never saved,
     * so cooldowns start over with each new manager.
     */
    private final Map<UUID, Long> playerReportCooldowns = new HashMap<>();
    private File reportsFile;
    private FileConfiguration reportsConfig;

    // Кулдаун на отправку репортов (5 минут)
    private static final long REPORT_COOLDOWN = 300000;

    public ReportManager(NatsukiCheatChecker plugin) {
        this.plugin = plugin;
        // setupReportsFile has to run first because loadReports reads reportsConfig, which it
        // assigns.
        setupReportsFile();
        loadReports();
    }

    private void setupReportsFile() {
        reportsFile = new File(plugin.getDataFolder(), "reports.yml");
        if (!reportsFile.exists()) {
            // Copies the bundled reports.yml out of the plugin jar; false means an existing file
            // is never overwritten.
            plugin.saveResource("reports.yml", false);
        }
        reportsConfig = YamlConfiguration.loadConfiguration(reportsFile);
    }

    // Загрузка репортов из файла
    private void loadReports() {
        // A file without a reports key leaves the map empty.
        if (!reportsConfig.contains("reports")) return;

        List<Map<?, ?>> reportList = reportsConfig.getMapList("reports");
        for (Map<?, ?> reportData : reportList) {
            // Each entry is parsed on its own. A missing key makes UUID.fromString or
            // LocalDateTime.parse throw, and the catch below logs that entry and skips it, so the
            // rest still load. Skipped entries are not in the map, so the next saveReports writes
            // the file without them.
            try {
                UUID reportId = UUID.fromString((String) reportData.get("reportId"));
                UUID reporterUuid = UUID.fromString((String) reportData.get("reporterUuid"));
                String reporterName = (String) reportData.get("reporterName");
                UUID reportedUuid = UUID.fromString((String) reportData.get("reportedUuid"));
                String reportedName = (String) reportData.get("reportedName");
                String reason = (String) reportData.get("reason");

                // Expects the ISO-8601 text that LocalDateTime.toString writes in saveReports.
                LocalDateTime timestamp = LocalDateTime.parse((String) reportData.get("timestamp"));

                PlayerReport report = new PlayerReport(reportId, reporterUuid, reporterName, reportedUuid, reportedName, reason, timestamp);

                // Восстанавливаем статус и обработку
                if (reportData.containsKey("status")) {
                    String statusStr = (String) reportData.get("status");
                    // valueOf throws on an unknown name, which drops the whole entry through the
                    // catch.
                    PlayerReport.ReportStatus status = PlayerReport.ReportStatus.valueOf(statusStr);
                    String handledBy = (String) reportData.get("handledBy");

                    // Status is restored only when handledBy is present; otherwise the report
                    // stays PENDING. The saved handledAt replaces the load time that setStatus
                    // stamps.
                    if (handledBy != null) {
                        report.setStatus(status, handledBy);
                        report.setHandledAt(LocalDateTime.parse((String) reportData.get("handledAt")));
                    }
                }

                // If the file holds two entries with the same reportId, the later one replaces the
                // earlier.
                reports.put(reportId, report);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load report: " + e.getMessage());
            }
        }

        // The count covers only entries that parsed.
        plugin.getLogger().info("Loaded " + reports.size() + " reports from file.");
    }

    // Сохранение репортов в файл
    public void saveReports() {
        // The list is rebuilt from the map on every call and replaces the reports key entirely, so
        // a report removed from the map disappears from the file.
        List<Map<String, Object>> reportList = new ArrayList<>();

        for (PlayerReport report : reports.values()) {
            Map<String, Object> reportData = new HashMap<>();
            reportData.put("reportId", report.getReportId().toString());
            reportData.put("reporterUuid", report.getReporterUuid().toString());
            reportData.put("reporterName", report.getReporterName());
            reportData.put("reportedUuid", report.getReportedUuid().toString());
            reportData.put("reportedName", report.getReportedName());
            reportData.put("reason", report.getReason());
            // loadReports reads timestamp and handledAt back from the file.
            reportData.put("timestamp", report.getTimestamp().toString());
            reportData.put("status", report.getStatus().name());

            // handledBy is set only by setStatus, which also sets handledAt, so handledAt is
            // non-null whenever this branch runs.
            if (report.getHandledBy() != null) {
                reportData.put("handledBy", report.getHandledBy());
                reportData.put("handledAt", report.getHandledAt().toString());
            }

            reportList.add(reportData);
        }

        reportsConfig.set("reports", reportList);

        try {
            // On failure the error is only logged; the in-memory reports stay as they are and are
            // written again on the next save.
            reportsConfig.save(reportsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save reports: " + e.getMessage());
        }
    }

    // Отправка нового репорта
    public boolean submitReport(Player reporter, Player reported, String reason) {
        UUID reporterUuid = reporter.getUniqueId();

        // Проверка кулдауна
        if (playerReportCooldowns.containsKey(reporterUuid)) {
            long lastReport = playerReportCooldowns.get(reporterUuid);
            long timeSince = System.currentTimeMillis() - lastReport;

            if (timeSince < REPORT_COOLDOWN) {
                // Example: a last report 60000 ms ago leaves (300000 - 60000) / 1000 = 240
                // seconds. Integer division rounds down, so with 500 ms left the message says 0.
                long remainingTime = (REPORT_COOLDOWN - timeSince) / 1000;
                reporter.sendMessage(ChatColor.RED + "Вы можете отправлять репорт раз в 5 минут. " +
                        "Осталось: " + remainingTime + " секунд.");
                return false;
            }
        }

        // Проверка на репорт на самого себя
        if (reporterUuid.equals(reported.getUniqueId())) {
            reporter.sendMessage(ChatColor.RED + "Вы не можете пожаловаться на самого себя!");
            return false;
        }

        // Создаем репорт
        PlayerReport report = new PlayerReport(
                reporterUuid,
                reporter.getName(),
                reported.getUniqueId(),
                reported.getName(),
                reason
        );

        reports.put(report.getReportId(), report);
        // The cooldown starts only once the report has been stored.
        playerReportCooldowns.put(reporterUuid, System.currentTimeMillis());

        // Уведомляем репортера
        reporter.sendMessage(ChatColor.GREEN + "✅ Ваш репорт успешно отправлен!");
        // The 8-character prefix shown here is what players can later pass to findReportId.
        reporter.sendMessage(ChatColor.GRAY + "Репорт #" + report.getReportId().toString().substring(0, 8));

        // Оповещаем админов
        notifyAdmins(report);

        // Сохраняем репорты
        saveReports();

        return true;
    }

    // Уведомление администраторов о новом репорте
    private void notifyAdmins(PlayerReport report) {
        String message = ChatColor.YELLOW + "[РЕПОРТ] " + ChatColor.RED + report.getReporterName() +
                ChatColor.YELLOW + " пожаловался на " + ChatColor.RED + report.getReportedName() +
                ChatColor.YELLOW + " по причине: " + ChatColor.WHITE + report.getReason();

        // Only players online at this moment are notified; admins who join later see the report
        // only through the list commands.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("natsuki.reports")) {
                player.sendMessage(message);
                player.sendMessage(ChatColor.GRAY + "Используйте /report list для просмотра");
            }
        }

        // Логируем в консоль
        plugin.getLogger().info("New report: " + report.toString());
    }

    // Получение всех ожидающих репортов
    public List<PlayerReport> getPendingReports() {
        // Compares b to a, so the newest report comes first; toList returns an unmodifiable list.
        return reports.values().stream()
                .filter(report -> report.getStatus() == PlayerReport.ReportStatus.PENDING)
                .sorted((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()))
                .toList();
    }

    // Получение всех репортов
    public List<PlayerReport> getAllReports() {
        // Returns a copy, so callers can change the list without touching the stored reports.
        return new ArrayList<>(reports.values());
    }

    // Получение репорта по ID
    public PlayerReport getReport(UUID reportId) {
        // Returns null for an unknown id.
        return reports.get(reportId);
    }

    // Поиск ID репорта: полный UUID или первые 8 символов, как в /report list
    public UUID findReportId(String id) {
        // Any length other than 8 is parsed as a full UUID, and UUID.fromString throws
        // IllegalArgumentException on malformed text. The 8-character case is lowercased because
        // UUID.toString is lowercase, so for example "ABCDEF12" still matches.
        if (id.length() != 8) {
            return UUID.fromString(id);
        }
        // An unknown short id gives null, which getReport, handleReport and deleteReport treat as
        // not found.
        return reports.keySet().stream()
                .filter(reportId -> reportId.toString().startsWith(id.toLowerCase()))
                .findFirst()
                .orElse(null);
    }

    // Обработка репорта (принятие/отклонение)
    public boolean handleReport(UUID reportId, PlayerReport.ReportStatus status, String handledBy) {
        PlayerReport report = reports.get(reportId);
        if (report == null) return false;

        // Only PENDING reports can be handled, so a second accept or reject on the same report
        // returns false and changes nothing.
        if (report.getStatus() != PlayerReport.ReportStatus.PENDING) {
            return false;
        }

        report.setStatus(status, handledBy);
        // The new status is saved before the reporter is told.
        saveReports();

        // Уведомляем репортера об обработке
        Player reporter = Bukkit.getPlayer(report.getReporterUuid());
        // Bukkit.getPlayer returns null for a reporter who is offline, so no message is sent in
        // that case.
        if (reporter != null && reporter.isOnline()) {
            // Any status other than ACCEPTED is shown in red as rejected.
            ChatColor color = status == PlayerReport.ReportStatus.ACCEPTED ? ChatColor.GREEN : ChatColor.RED;
            String statusText = status == PlayerReport.ReportStatus.ACCEPTED ? "принят" : "отклонен";

            reporter.sendMessage(color + "Ваш репорт на " + report.getReportedName() +
                    " был " + statusText + " администратором " + handledBy);
        }

        return true;
    }

    // Удаление репорта
    public boolean deleteReport(UUID reportId) {
        // remove returns null when the id is absent, so the file is rewritten only when something
        // was actually removed.
        PlayerReport removed = reports.remove(reportId);
        if (removed != null) {
            saveReports();
            return true;
        }
        return false;
    }

    // Статистика репортов
    public String getStatistics() {
        int total = reports.size();
        // Each status gets its own pass over the reports; since every report has exactly one of
        // the three statuses, the three counts add up to total.
        int pending = (int) reports.values().stream()
                .filter(r -> r.getStatus() == PlayerReport.ReportStatus.PENDING)
                .count();
        int accepted = (int) reports.values().stream()
                .filter(r -> r.getStatus() == PlayerReport.ReportStatus.ACCEPTED)
                .count();
        int rejected = (int) reports.values().stream()
                .filter(r -> r.getStatus() == PlayerReport.ReportStatus.REJECTED)
                .count();

        return String.format(
                "Всего: %d | Ожидает: %d | Принято: %d | Отклонено: %d",
                total, pending, accepted, rejected
        );
    }
}
