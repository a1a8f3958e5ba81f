package com.cyvezo.exampleplugin.config;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed configuration model for backup settings.
 */
public record BackupPluginConfig(
    IntervalConfig interval,
    TriggerConfig triggers,
    PlayerRestrictionConfig playerRestrictions,
    RetentionConfig retention,
    TargetConfig targets,
    StorageConfig storage,
    CompressionConfig compression,
    PerformanceConfig performance,
    IntegrityConfig integrity,
    AdvancedConfig advanced,
    NotificationConfig notifications,
    boolean updateCheckerEnabled,
    IntegrationConfig integrations,
    CommandConfig commands
) {

  /**
   * Create a copy with a custom compression configuration.
   *
   * @param newCompression New compression configuration
   * @return New backup plugin configuration with replaced compression config
   */
  public BackupPluginConfig withCompression(CompressionConfig newCompression) {
    // Arguments are positional and must follow the record component order exactly. Adding a
    // component means updating this copy, from() and the record header together.
    return new BackupPluginConfig(
        interval,
        triggers,
        playerRestrictions,
        retention,
        targets,
        storage,
        newCompression,
        performance,
        integrity,
        advanced,
        notifications,
        updateCheckerEnabled,
        integrations,
        commands
    );
  }

  /**
   * Load configuration from YAML.
   *
   * @param cfg Bukkit configuration
   * @return Loaded configuration model
   */
  public static BackupPluginConfig from(FileConfiguration cfg) {
    // Only the top-level "backup" section is required. Each subsection may be absent, because
    // every nested from() falls back to its defaults when handed null.
    ConfigurationSection backup = cfg.getConfigurationSection("backup");
    if (backup == null) {
      throw new IllegalStateException("Missing 'backup' section in config.yml");
    }
    // The update checker key is read with a hyphen, unlike the underscore keys elsewhere, so an
    // underscore spelling is not picked up and the default true applies.
    return new BackupPluginConfig(
        IntervalConfig.from(backup.getConfigurationSection("interval")),
        TriggerConfig.from(backup.getConfigurationSection("triggers")),
        PlayerRestrictionConfig.from(backup.getConfigurationSection("player_restrictions")),
        RetentionConfig.from(backup.getConfigurationSection("retention")),
        TargetConfig.from(backup.getConfigurationSection("targets")),
        StorageConfig.from(backup.getConfigurationSection("storage")),
        CompressionConfig.from(backup.getConfigurationSection("compression")),
        PerformanceConfig.from(backup.getConfigurationSection("performance")),
        IntegrityConfig.from(backup.getConfigurationSection("integrity")),
        AdvancedConfig.from(backup.getConfigurationSection("advanced")),
        NotificationConfig.from(backup.getConfigurationSection("notifications")),
        backup.getBoolean("update-checker-enabled", true),
        IntegrationConfig.from(backup.getConfigurationSection("integrations")),
        CommandConfig.from(backup.getConfigurationSection("commands"))
    );
  }

  /**
   * Scheduling configuration.
   *
   * @param type Scheduler type
   * @param fixedMinutes Fixed interval
   * @param cronExpression Cron expression
   * @param idleNoPlayers Idle trigger
   * @param idleDurationMinutes Idle duration
   * @param onRestart Run on restart
   * @param restartTime Restart time
   */
  public record IntervalConfig(
      String type,
      int fixedMinutes,
      String cronExpression,
      boolean idleNoPlayers,
      int idleDurationMinutes,
      boolean onRestart,
      String restartTime
  ) {
    static IntervalConfig from(ConfigurationSection sec) {
      // Defaults apply per key, so a partially filled section mixes configured values with these
      // defaults.
      return new IntervalConfig(
          getString(sec, "type", "fixed"),
          getInt(sec, "fixed_minutes", 30),
          getString(sec, "cron_expression", "0 */2 * * *"),
          getBoolean(sec, "idle_no_players", false),
          getInt(sec, "idle_duration_minutes", 30),
          getBoolean(sec, "on_restart", false),
          getString(sec, "restart_time", "05:00")
      );
    }
  }

  /**
   * Event triggers.
   *
   * @param onStartup Backup on startup
   * @param onShutdown Backup on shutdown
   */
  public record TriggerConfig(
      boolean onStartup,
      boolean onShutdown
  ) {
    static TriggerConfig from(ConfigurationSection sec) {
      return new TriggerConfig(
          getBoolean(sec, "on_startup", false),
          getBoolean(sec, "on_shutdown", false)
      );
    }
  }

  /**
   * Player join restrictions.
   *
   * @param kickPlayersOnStart Kick all players
   * @param blockJoinsDuringBackup Block joins
   * @param joinKickMessage Join kick message
   * @param requireEmptyServer Require empty server
   * @param waitForPlayersToLeave Wait for players to leave
   * @param maxWaitMinutes Max wait time
   */
  public record PlayerRestrictionConfig(
      boolean kickPlayersOnStart,
      boolean blockJoinsDuringBackup,
      String joinKickMessage,
      boolean requireEmptyServer,
      boolean waitForPlayersToLeave,
      int maxWaitMinutes
  ) {
    static PlayerRestrictionConfig from(ConfigurationSection sec) {
      // The join kick message defaults to "Backup in progress" when unset.
      return new PlayerRestrictionConfig(
          getBoolean(sec, "kick_players_on_start", false),
          getBoolean(sec, "block_joins_during_backup", false),
          getString(sec, "join_kick_message", "Backup in progress"),
          getBoolean(sec, "require_empty_server", false),
          getBoolean(sec, "wait_for_players_to_leave", false),
          getInt(sec, "max_wait_minutes", 5)
      );
    }
  }

  /**
   * Retention configuration.
   *
   * @param maxBackups Max backups to keep
   * @param maxAgeDays Max backup age in days
   * @param maxTotalSizeGb Max total size in GB
   * @param deletePriority Deletion priority
   */
  public record RetentionConfig(
      int maxBackups,
      int maxAgeDays,
      double maxTotalSizeGb,
      String deletePriority
  ) {
    static RetentionConfig from(ConfigurationSection sec) {
      // The total size limit is read as a double, so fractional gigabytes such as 0.5 are kept.
      return new RetentionConfig(
          getInt(sec, "max_backups", 30),
          getInt(sec, "max_age_days", 30),
          getDouble(sec, "max_total_size_gb", 50.0),
          getString(sec, "delete_priority", "oldest_first")
      );
    }
  }

  /**
   * Target include/exclude paths.
   *
   * @param include Includes
   * @param exclude Excludes
   */
  public record TargetConfig(
      List<String> include,
      List<String> exclude
  ) {
    static TargetConfig from(ConfigurationSection sec) {
      // A missing section gives the full default include and exclude lists. A present section with
      // a missing or empty include list gets only "world*", not the other defaults, while an empty
      // exclude list stays empty.
      List<String> include = sec == null ? List.of("world*", "plugins/", "config/") : sec.getStringList("include");
      // Unlike include, an empty exclude list is kept as is.
      List<String> exclude = sec == null ? List.of("logs/", "cache/", "temp/") : sec.getStringList("exclude");
      return new TargetConfig(include.isEmpty() ? List.of("world*") : include, exclude);
    }
  }

  /**
   * Storage target config.
   *
   * @param type Storage type
   * @param path Primary backup path
   * @param tempPath Temp path
   */
  public record StorageConfig(
      String type,
      String path,
      String tempPath
  ) {
    static StorageConfig from(ConfigurationSection sec) {
      return new StorageConfig(
          getString(sec, "type", "local"),
          getString(sec, "path", "./backups"),
          getString(sec, "temp_path", "./backups/tmp")
      );
    }
  }

  /**
   * Compression settings.
   *
   * @param format Compression format
   * @param level Compression level
   * @param solid Solid archive
   * @param useExternalBinary Use external binary
   * @param binaryPath Shared binary path
   * @param binaryOverridePath Explicit override path
   * @param tarBinaryPath Tar binary path
   * @param sevenZipBinaryPath 7z binary path
   * @param autoDownloadBinaries Auto-download enabled
   * @param autoDownloadBinaryOnStartup Auto-download on startup
   * @param allowFallbackToZip Allow fallback to ZIP
   * @param tarDownloadUrl Tar download URL
   * @param sevenZipDownloadUrl 7z download URL
   */
  public record CompressionConfig(
      String format,
      int level,
      boolean solid,
      boolean useExternalBinary,
      String binaryPath,
      String binaryOverridePath,
      String tarBinaryPath,
      String sevenZipBinaryPath,
      boolean autoDownloadBinaries,
      boolean autoDownloadBinaryOnStartup,
      boolean allowFallbackToZip,
      String tarDownloadUrl,
      String sevenZipDownloadUrl
  ) {
    static CompressionConfig from(ConfigurationSection sec) {
      return new CompressionConfig(
          normalizeFormat(getString(sec, "format", "zip")),
          Math.max(0, Math.min(9, getInt(sec, "level", 6))),
          getBoolean(sec, "solid", false),
          getBoolean(sec, "use_external_binary", false),
          getString(sec, "binary_path", ""),
          getString(sec, "binary_override_path", ""),
          getString(sec, "tar_binary_path", ""),
          getString(sec, "seven_zip_binary_path", ""),
          getBoolean(sec, "auto_download_binaries", true),
          getBoolean(sec, "auto_download_binary_on_startup", false),
          getBoolean(sec, "allow_fallback_to_zip", true),
          getString(sec, "tar_download_url", ""),
          getString(sec, "seven_zip_download_url", "")
      );
    }

    /**
     * Return the compression format for this config.
     *
     * @return compression format string
     */
    public String formatForLevel() {
      // Configs built by from() always hold "zip", "tar" or "7z" here, because normalizeFormat
      // maps everything else to "zip", so the level mapping below is reached only when the record
      // is constructed directly with some other format string. A known format is returned
      // lower-cased, so "7Z" gives "7z".
      if ("zip".equalsIgnoreCase(format)
          || "tar".equalsIgnoreCase(format)
          || "7z".equalsIgnoreCase(format)) {
        return format.toLowerCase();
      }
      // Levels 2 and below, including negatives, give "tar", 3 to 6 give "zip" and 7 and above
      // give "7z". For example, level 6 gives "zip" and level 7 gives "7z".
      if (level <= 2) {
        return "tar";
      }
      if (level <= 6) {
        return "zip";
      }
      return "7z";
    }

    /**
     * Return the configured download URL for a compression format.
     *
     * @param format compression format
     * @return download URL or empty string
     */
    public String downloadUrlForFormat(String format) {
      // Only "tar" and "7z" have configured URLs, and those default to empty. Any other format
      // returns an empty string, so callers must treat empty as "no URL".
      if ("tar".equalsIgnoreCase(format)) {
        return tarDownloadUrl;
      }
      if ("7z".equalsIgnoreCase(format)) {
        return sevenZipDownloadUrl;
      }
      return "";
    }

    /**
     * Return the configured binary path for a compression format.
     *
     * @param format compression format
     * @return format-specific binary path, or the shared binary path
     */
    public String binaryPathForFormat(String format) {
      // A null or blank format-specific path falls back to the shared binaryPath. The format is
      // matched case-insensitively, and "zip" or any other value always gets the shared path.
      if ("tar".equalsIgnoreCase(format)
          && tarBinaryPath != null
          && !tarBinaryPath.isBlank()) {
        return tarBinaryPath;
      }
      if ("7z".equalsIgnoreCase(format)
          && sevenZipBinaryPath != null
          && !sevenZipBinaryPath.isBlank()) {
        return sevenZipBinaryPath;
      }
      return binaryPath;
    }

    /**
     * Return a copy with an updated format-specific binary path.
     *
     * @param format compression format
     * @param newBinaryPath new binary path
     * @return updated compression config
     */
    public CompressionConfig withBinaryPathForFormat(String format, String newBinaryPath) {
      // Only the matching format-specific path is replaced, and the shared binaryPath is never
      // changed. For a format other than "tar" or "7z" the result is an unchanged copy.
      if ("tar".equalsIgnoreCase(format)) {
        return new CompressionConfig(
            this.format,
            level,
            solid,
            useExternalBinary,
            binaryPath,
            binaryOverridePath,
            newBinaryPath,
            sevenZipBinaryPath,
            autoDownloadBinaries,
            autoDownloadBinaryOnStartup,
            allowFallbackToZip,
            tarDownloadUrl,
            sevenZipDownloadUrl
        );
      }
      if ("7z".equalsIgnoreCase(format)) {
        return new CompressionConfig(
            this.format,
            level,
            solid,
            useExternalBinary,
            binaryPath,
            binaryOverridePath,
            tarBinaryPath,
            newBinaryPath,
            autoDownloadBinaries,
            autoDownloadBinaryOnStartup,
            allowFallbackToZip,
            tarDownloadUrl,
            sevenZipDownloadUrl
        );
      }
      return new CompressionConfig(
          this.format,
          level,
          solid,
          useExternalBinary,
          binaryPath,
          binaryOverridePath,
          tarBinaryPath,
          sevenZipBinaryPath,
          autoDownloadBinaries,
          autoDownloadBinaryOnStartup,
          allowFallbackToZip,
          tarDownloadUrl,
          sevenZipDownloadUrl
      );
    }

    /**
     * Null, blank or unrecognised input becomes "zip" without any error, so a misspelled format
     * silently falls back to ZIP. Input is trimmed and lower-cased first, so " 7Z " is stored as
     * "7z".
     */
    private static String normalizeFormat(String input) {
      String normalized = input == null ? "" : input.trim().toLowerCase();
      if (!"zip".equals(normalized)
          && !"tar".equals(normalized)
          && !"7z".equals(normalized)) {
        return "zip";
      }
      return normalized;
    }
  }

  /**
   * Performance settings.
   *
   * @param asyncThreads Async threads
   * @param throttleMbPerSec Throttle in MB/sec
   */
  public record PerformanceConfig(
      int asyncThreads,
      int throttleMbPerSec
  ) {
    static PerformanceConfig from(ConfigurationSection sec) {
      // Values below the minimum are raised rather than rejected, so an invalid setting never
      // stops loading.
      return new PerformanceConfig(
          Math.max(1, getInt(sec, "async_threads", 2)),
          Math.max(0, getInt(sec, "throttle_mb_per_sec", 0))
      );
    }
  }

  /**
   * Integrity settings.
   *
   * @param checksum Checksum algorithm
   * @param verifyAfterBackup Verify after backup
   */
  public record IntegrityConfig(
      String checksum,
      boolean verifyAfterBackup
  ) {
    static IntegrityConfig from(ConfigurationSection sec) {
      return new IntegrityConfig(
          getString(sec, "checksum", "sha256"),
          getBoolean(sec, "verify_after_backup", true)
      );
    }
  }

  /**
   * Advanced settings.
   *
   * @param incremental Incremental enabled
   * @param fullBackupInterval Full backup interval
   * @param preBackupCommands Pre-backup commands
   * @param postBackupCommands Post-backup commands
   * @param diskSpaceMinGb Minimum free disk space in GB
   * @param saveOffDuringBackup Disable auto-saves during the backup
   * @param saveOnAfterBackup Re-enable auto-saves after the backup
   * @param encryption Encryption settings
   */
  public record AdvancedConfig(
      boolean incremental,
      int fullBackupInterval,
      List<String> preBackupCommands,
      List<String> postBackupCommands,
      int diskSpaceMinGb,
      boolean saveOffDuringBackup,
      boolean saveOnAfterBackup,
      EncryptionConfig encryption
  ) {
    static AdvancedConfig from(ConfigurationSection sec) {
      return new AdvancedConfig(
          getBoolean(sec, "incremental", false),
          Math.max(1, getInt(sec, "full_backup_interval", 5)),
          sec == null ? List.of() : sec.getStringList("pre_backup_commands"),
          sec == null ? List.of() : sec.getStringList("post_backup_commands"),
          Math.max(0, getInt(sec, "disk_space_min_gb", 5)),
          getBoolean(sec, "save_off_during_backup", false),
          getBoolean(sec, "save_on_after_backup", true),
          EncryptionConfig.from(sec == null ? null : sec.getConfigurationSection("encryption"))
      );
    }
  }

  /**
   * Encryption settings.
   *
   * @param enabled Enabled flag
   * @param password Password
   */
  public record EncryptionConfig(
      boolean enabled,
      String password
  ) {
    static EncryptionConfig from(ConfigurationSection sec) {
      // Encryption is off by default, and the password defaults to an empty string rather than
      // null.
      return new EncryptionConfig(
          getBoolean(sec, "enabled", false),
          getString(sec, "password", "")
      );
    }
  }

  /**
   * Notification settings.
   *
   * @param operatorMessages Operator message enabled
   */
  public record NotificationConfig(
      boolean operatorMessages
  ) {
    static NotificationConfig from(ConfigurationSection sec) {
      return new NotificationConfig(getBoolean(sec, "operator_messages", true));
    }
  }

  /**
   * Integration settings.
   *
   * @param fastStatsEnabled FastStats enabled
   */
  public record IntegrationConfig(
      boolean fastStatsEnabled
  ) {
    static IntegrationConfig from(ConfigurationSection sec) {
      return new IntegrationConfig(getBoolean(sec, "faststats_enabled", false));
    }
  }

  /**
   * Command settings.
   *
   * @param allowOpsForAllCommands Allow operators to use all commands
   */
  public record CommandConfig(
      boolean allowOpsForAllCommands
  ) {
    static CommandConfig from(ConfigurationSection sec) {
      return new CommandConfig(getBoolean(sec, "allow_ops_for_all_commands", true));
    }
  }

  /**
   * These helpers return the default for every key when the section is null, and the Bukkit
   * getters return it when the key is absent.
   */
  private static String getString(ConfigurationSection sec, String path, String def) {
    return sec == null ? def : sec.getString(path, def);
  }

  private static int getInt(ConfigurationSection sec, String path, int def) {
    return sec == null ? def : sec.getInt(path, def);
  }

  private static double getDouble(ConfigurationSection sec, String path, double def) {
    return sec == null ? def : sec.getDouble(path, def);
  }

  private static boolean getBoolean(ConfigurationSection sec, String path, boolean def) {
    return sec == null ? def : sec.getBoolean(path, def);
  }
}
