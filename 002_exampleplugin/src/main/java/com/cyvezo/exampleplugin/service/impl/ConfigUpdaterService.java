/*
 * Adds keys that exist in the bundled default config.yml but are absent from the server's copy,
 * keeping every existing value. The merge happens in memory. When many keys are added, a
 * timestamped copy of the old file is written first, then the merged config is saved over
 * config.yml. A missing file is simply created from the defaults, and load or save failures are
 * logged rather than thrown.
 */
package com.cyvezo.exampleplugin.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigUpdaterService {
    /**
     * Second-level resolution, so two backups within the same second share a name and the later
     * one replaces the earlier.
     */
    private static final DateTimeFormatter BACKUP_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Either threshold alone is enough to trigger a backup copy before saving.
     */
    private static final int LARGE_CHANGE_COUNT = 10;
    private static final double LARGE_CHANGE_RATIO = 0.25;

    private ConfigUpdaterService() {
    }

    /**
     * Merge missing keys from bundled defaults into the current config.
     *
     * @param plugin plugin instance
     */
    public static void updateConfigIfNeeded(JavaPlugin plugin) {
        Path configPath = plugin.getDataFolder().toPath().resolve("config.yml");
        if (!Files.exists(configPath)) {
            // With no file yet there is nothing to merge, so the bundled defaults are written as
            // they are.
            plugin.saveDefaultConfig();
            return;
        }

        YamlConfiguration current = YamlConfiguration.loadConfiguration(configPath.toFile());
        YamlConfiguration defaults;
        try (InputStream input = plugin.getResource("config.yml")) {
            if (input == null) {
                plugin.getLogger().warning("Unable to load bundled default config for migration: resource missing.");
                return;
            }

            try (InputStreamReader reader = new InputStreamReader(input)) {
                defaults = YamlConfiguration.loadConfiguration(reader);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Unable to load bundled default config for migration: " + ex.getMessage());
            return;
        }

        List<String> missing = new ArrayList<>();
        // getKeys(true) lists nested paths as well as top-level ones; only values the current file
        // lacks are copied, so user settings are never overwritten.
        for (String key : defaults.getKeys(true)) {
            if (!current.contains(key)) {
                current.set(key, defaults.get(key));
                missing.add(key);
            }
        }

        if (missing.isEmpty()) {
            return;
        }

        int totalDefaultKeys = Math.max(1, defaults.getKeys(true).size());
        // Example: 8 default keys with 2 missing give a ratio of 0.25, enough for a backup
        // although the count is below 10; 100 keys with 5 missing give 0.05 and no backup.
        double ratio = (double) missing.size() / totalDefaultKeys;
        if (missing.size() >= LARGE_CHANGE_COUNT || ratio >= LARGE_CHANGE_RATIO) {
            // Runs before the save, so the copy holds the pre-merge file; a failed copy is only
            // logged and the save still goes ahead.
            createConfigBackup(plugin, configPath);
        }

        try {
            current.save(configPath.toFile());
            plugin.getLogger().info("Config updater added " + missing.size() + " missing config values.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save updated config.yml: " + ex.getMessage());
        }
    }

    private static void createConfigBackup(JavaPlugin plugin, Path configPath) {
        // Written next to config.yml in the data folder, with the yyyyMMdd-HHmmss stamp of the
        // current local time in the name.
        Path backupPath = plugin.getDataFolder().toPath().resolve("config.backup-" + BACKUP_TS.format(LocalDateTime.now()) + ".yml");
        try {
            Files.copy(configPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Created config backup: " + backupPath.getFileName());
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to create config backup before migration: " + ex.getMessage());
        }
    }
}
