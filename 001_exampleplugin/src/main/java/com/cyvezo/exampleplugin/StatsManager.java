/*
 * Keeps per-admin counters for player checks (started, succeeded, failed, summed duration, kicks
 * and last start time), keyed by admin UUID. They are loaded from stats.yml at construction and
 * written back by saveStats. recordCheckStart, recordCheckEnd and recordPlayerKick create an
 * admin's entry on first use and refresh the stored name on each call. Rankings and rates are
 * computed from the in-memory values.
 */
package com.cyvezo.exampleplugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class StatsManager {
    private final NatsukiCheatChecker plugin;
    /**
     * ConcurrentHashMap makes computeIfAbsent atomic for each key, but the counters inside
     * AdminStats are plain fields with no synchronization.
     */
    private final Map<UUID, AdminStats> adminStats = new ConcurrentHashMap<>();
    private File statsFile;
    private FileConfiguration statsConfig;

    /**
     * totalChecks goes up when a check starts, while successfulChecks or failedChecks go up when
     * it ends, so a check still in progress counts in the total but in neither outcome.
     */
    public static class AdminStats {
        private final UUID adminUuid;
        private String adminName;
        private int totalChecks = 0;
        private int successfulChecks = 0;
        private int failedChecks = 0;
        /**
         * Sum of every checkTime passed to recordCheckEnd, in whatever unit the caller uses.
         */
        private long totalCheckTime = 0;
        /**
         * Epoch milliseconds of the latest recordCheckStart, or 0 if there has been none.
         */
        private long lastCheckTime = 0;
        private int playersKicked = 0;

        public AdminStats(UUID adminUuid, String adminName) {
            this.adminUuid = adminUuid;
            this.adminName = adminName;
        }

        // Методы инкремента
        public void incrementTotalChecks() { totalChecks++; }
        public void incrementSuccessfulChecks() { successfulChecks++; }
        public void incrementFailedChecks() { failedChecks++; }
        public void addCheckTime(long time) { totalCheckTime += time; }
        public void incrementPlayersKicked() { playersKicked++; }
        public void updateLastCheckTime() { this.lastCheckTime = System.currentTimeMillis(); }

        // Геттеры
        public double getSuccessRate() {
            // Example: 3 successes out of 4 checks give 75.0. Zero checks give 0 rather than a
            // division by zero, and checks still in progress pull the rate down.
            return totalChecks > 0 ? (double) successfulChecks / totalChecks * 100 : 0;
        }

        public long getAverageCheckTime() {
            // Integer division truncates: a total time of 10 over 3 checks gives 3. The divisor
            // counts started checks, including ones that have not ended.
            return totalChecks > 0 ? totalCheckTime / totalChecks : 0;
        }

        public UUID getAdminUuid() { return adminUuid; }
        public String getAdminName() { return adminName; }
        public int getTotalChecks() { return totalChecks; }
        public int getSuccessfulChecks() { return successfulChecks; }
        public int getFailedChecks() { return failedChecks; }
        public int getPlayersKicked() { return playersKicked; }
        public long getTotalCheckTime() { return totalCheckTime; }
        public long getLastCheckTime() { return lastCheckTime; }

        // Сеттер для имени
        public void setAdminName(String adminName) { this.adminName = adminName; }
    }

    public StatsManager(NatsukiCheatChecker plugin) {
        this.plugin = plugin;
        loadStats();
    }

    private void loadStats() {
        statsFile = new File(plugin.getDataFolder(), "stats.yml");
        if (!statsFile.exists()) {
            // Copies the bundled stats.yml from the plugin jar only when no file exists yet.
            plugin.saveResource("stats.yml", false);
        }
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);

        // Загрузка статистики администраторов
        if (statsConfig.contains("admins")) {
            // getKeys(false) returns only the direct children of admins, and each of them should
            // be a UUID string.
            for (String uuidString : statsConfig.getConfigurationSection("admins").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    // Missing values fall back to "Unknown" or 0, so an entry with only some
                    // fields still loads.
                    String name = statsConfig.getString("admins." + uuidString + ".name", "Unknown");

                    AdminStats stats = new AdminStats(uuid, name);
                    // Assigns the private fields directly, which Java allows because AdminStats is
                    // nested in this class, so the counters skip the increment methods.
                    stats.totalChecks = statsConfig.getInt("admins." + uuidString + ".total_checks", 0);
                    stats.successfulChecks = statsConfig.getInt("admins." + uuidString + ".successful_checks", 0);
                    stats.failedChecks = statsConfig.getInt("admins." + uuidString + ".failed_checks", 0);
                    stats.totalCheckTime = statsConfig.getLong("admins." + uuidString + ".total_check_time", 0);
                    stats.lastCheckTime = statsConfig.getLong("admins." + uuidString + ".last_check_time", 0);
                    stats.playersKicked = statsConfig.getInt("admins." + uuidString + ".players_kicked", 0);

                    adminStats.put(uuid, stats);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in stats.yml: " + uuidString);
                }
            }
        }
    }

    public void saveStats() {
        try {
            // Values are written into the configuration loaded at startup, so keys that are not in
            // the map, such as ones that failed to parse, stay in the file unchanged.
            for (Map.Entry<UUID, AdminStats> entry : adminStats.entrySet()) {
                String path = "admins." + entry.getKey().toString() + ".";
                AdminStats stats = entry.getValue();

                statsConfig.set(path + "name", stats.getAdminName());
                statsConfig.set(path + "total_checks", stats.getTotalChecks());
                statsConfig.set(path + "successful_checks", stats.getSuccessfulChecks());
                statsConfig.set(path + "failed_checks", stats.getFailedChecks());
                statsConfig.set(path + "total_check_time", stats.getTotalCheckTime());
                statsConfig.set(path + "last_check_time", stats.getLastCheckTime());
                statsConfig.set(path + "players_kicked", stats.getPlayersKicked());
            }

            statsConfig.save(statsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save stats: " + e.getMessage());
        }
    }

    // Получение статистики администратора
    public AdminStats getAdminStats(Player admin) {
        // Creates and stores an entry on first request, so even a read through this overload adds
        // the admin to the map and to the next save.
        return adminStats.computeIfAbsent(admin.getUniqueId(), uuid ->
                new AdminStats(uuid, admin.getName()));
    }

    public AdminStats getAdminStats(UUID adminUuid) {
        // Unlike the Player overload, this one never creates an entry and returns null for an
        // unknown admin.
        return adminStats.get(adminUuid);
    }

    // Запись начала проверки
    public void recordCheckStart(Player admin) {
        AdminStats stats = getAdminStats(admin);
        stats.incrementTotalChecks();
        stats.updateLastCheckTime();
        // The name is refreshed on each record call, so the saved file follows an admin's current
        // name.
        stats.setAdminName(admin.getName());
    }

    // Запись завершения проверки
    public void recordCheckEnd(Player admin, boolean successful, long checkTime) {
        AdminStats stats = getAdminStats(admin);
        if (successful) {
            stats.incrementSuccessfulChecks();
        } else {
            stats.incrementFailedChecks();
        }
        stats.addCheckTime(checkTime);
        stats.setAdminName(admin.getName());
    }

    // Запись кика игрока
    public void recordPlayerKick(Player admin) {
        AdminStats stats = getAdminStats(admin);
        stats.incrementPlayersKicked();
        stats.setAdminName(admin.getName());
    }

    // Получение топа администраторов
    public List<AdminStats> getTopAdmins(int limit) {
        return adminStats.values().stream()
                .sorted((a, b) -> Integer.compare(b.getTotalChecks(), a.getTotalChecks()))
                .limit(limit)
                .toList();
    }

    // Получение топа по проценту успешных проверок
    public List<AdminStats> getTopSuccessRate(int limit) {
        return adminStats.values().stream()
                .filter(a -> a.getTotalChecks() >= 5) // Минимум 5 проверок
                .sorted((a, b) -> Double.compare(b.getSuccessRate(), a.getSuccessRate()))
                .limit(limit)
                .toList();
    }

    // Получение общей статистики
    public Map<UUID, AdminStats> getAllStats() {
        // Only the map is copied; the AdminStats objects are shared, so changing them through the
        // copy changes the live stats.
        return new HashMap<>(adminStats);
    }

    // Форматирование времени
    public String formatTime(long seconds) {
        // Example: 59 gives "59с" and 125 gives "2м 5с". 3725 gives "1ч 2м", because the hour
        // branch drops the seconds, and a negative value takes this first branch.
        if (seconds < 60) return seconds + "с";
        if (seconds < 3600) {
            long minutes = seconds / 60;
            long secs = seconds % 60;
            return minutes + "м " + secs + "с";
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        return hours + "ч " + minutes + "м";
    }
}
