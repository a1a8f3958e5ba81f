/*
 * Builds and tears down the plugin's backup service graph. On enable, the default config is
 * written and initializeServices runs. That method checks the runtime, refreshes the config, wires
 * storage, retention, compression, the backup manager and the scheduler, and then registers the
 * command and the join listener. The fields hold the live generation of services. onDisable and
 * reloadPlugin stop the scheduler, thread pool and stats service first, and reloadPlugin then
 * unregisters listeners and builds a fresh generation in their place.
 */
package com.cyvezo.exampleplugin;

import com.cyvezo.exampleplugin.command.BackupCommand;
import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.listener.BackupJoinListener;
import com.cyvezo.exampleplugin.service.BackupManager;
import com.cyvezo.exampleplugin.service.CompressionService;
import com.cyvezo.exampleplugin.service.RetentionService;
import com.cyvezo.exampleplugin.service.SchedulerService;
import com.cyvezo.exampleplugin.service.StorageService;
import com.cyvezo.exampleplugin.service.impl.BackupAuditLogger;
import com.cyvezo.exampleplugin.service.impl.BackupManagerImpl;
import com.cyvezo.exampleplugin.service.impl.BinaryManager;
import com.cyvezo.exampleplugin.service.impl.ConfigUpdaterService;
import com.cyvezo.exampleplugin.service.impl.ExternalBinaryBootstrapService;
import com.cyvezo.exampleplugin.service.impl.ExternalBinaryCompressionService;
import com.cyvezo.exampleplugin.service.impl.FastStatsIntegrationService;
import com.cyvezo.exampleplugin.service.impl.LocalStorageService;
import com.cyvezo.exampleplugin.service.impl.ModrinthUpdateCheckerService;
import com.cyvezo.exampleplugin.service.impl.RetentionServiceImpl;
import com.cyvezo.exampleplugin.service.impl.SchedulerServiceImpl;
import com.cyvezo.exampleplugin.service.impl.ZipCompressionService;
import com.cyvezo.exampleplugin.util.ServerEnvironment;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin entry point and dependency wiring.
 */
public class ExamplePlugin extends JavaPlugin {
    /**
     * Replaced on every initializeServices run; BackupCommand reads it through getConfigModel on
     * each permission check, so a reload changes op handling at once.
     */
    private BackupPluginConfig configModel;
    private BackupManager backupManager;
    private SchedulerService schedulerService;
    /**
     * Sized from performance.asyncThreads and interrupted with shutdownNow on disable and reload.
     */
    private ExecutorService ioPool;
    private FastStatsIntegrationService fastStatsService;
    private BinaryManager binaryManager;
    private ServerEnvironment serverEnvironment;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when no file exists yet, so edited settings
        // survive a restart.
        saveDefaultConfig();
        initializeServices();
    }

    @Override
    public void onDisable() {
        // Each teardown step is null-guarded because initializeServices can throw before these
        // fields are assigned.
        if (schedulerService != null) {
            schedulerService.stop();
        }
        if (ioPool != null) {
            // shutdownNow interrupts running tasks instead of waiting for them to finish.
            ioPool.shutdownNow();
        }
        if (fastStatsService != null) {
            fastStatsService.shutdown();
            // Cleared so that a later reload or disable does not shut the same stats service down
            // a second time.
            fastStatsService = null;
        }
    }

    /**
     * Reload config and rebuild runtime services.
     */
    public void reloadPlugin() {
        reloadConfig();
        if (schedulerService != null) {
            schedulerService.stop();
        }
        if (ioPool != null) {
            ioPool.shutdownNow();
        }
        if (fastStatsService != null) {
            fastStatsService.shutdown();
            fastStatsService = null;
        }
        // The old join listener holds the old manager and config, so it goes before
        // initializeServices registers the new one.
        HandlerList.unregisterAll(this);
        initializeServices();
    }

    private void initializeServices() {
        try {
            this.serverEnvironment = ServerEnvironment.detect();
            getLogger().info("Detected environment: minecraft=" + serverEnvironment.detectedVersion()
                    + ", java=" + serverEnvironment.javaFeatureVersion()
                    + ", asyncScheduler=" + serverEnvironment.paperAsyncScheduler()
                    + ", foliaLike=" + serverEnvironment.foliaLike());
            // An unsupported Minecraft version only logs a warning, while an incompatible Java
            // version aborts initialization below.
            if (!serverEnvironment.isSupportedRange()) {
                getLogger().warning("Minecraft version is outside supported range " + serverEnvironment.supportWindowText() + ".");
            }
            if (!serverEnvironment.isJavaCompatible()) {
                throw new IllegalStateException("Java 21+ is required. Detected Java " + serverEnvironment.javaFeatureVersion() + ".");
            }

            // The updater may rewrite config.yml on disk, so reloadConfig re-reads it before the
            // model is built.
            ConfigUpdaterService.updateConfigIfNeeded(this);
            reloadConfig();
            // The model returned by the bootstrap step, not the one parsed from getConfig, becomes
            // the active config for everything wired below.
            this.configModel = ExternalBinaryBootstrapService.ensureBinaryOnStartup(this, BackupPluginConfig.from(getConfig()));
            this.binaryManager = new BinaryManager(this);
            this.binaryManager.initializeAsync(configModel.compression());
            this.fastStatsService = FastStatsIntegrationService.initialize(this, configModel);
            ModrinthUpdateCheckerService.checkOnStartup(this, configModel);
            // Executors.newFixedThreadPool throws IllegalArgumentException when asyncThreads is
            // zero or negative.
            this.ioPool = Executors.newFixedThreadPool(configModel.performance().asyncThreads());

            Path pluginDataDir = getDataFolder().toPath().toAbsolutePath().normalize();
            Path pluginsDir = pluginDataDir.getParent();
            // The data folder is plugins/<name>, so its grandparent is the server root; for
            // example, /srv/mc/plugins/BetterBackups gives /srv/mc. The working directory is used
            // when the folder is too shallow to have a grandparent.
            Path serverRoot = (pluginsDir != null && pluginsDir.getParent() != null)
                    ? pluginsDir.getParent()
                    : Path.of(".").toAbsolutePath().normalize();
            // Relative configured paths resolve under the server root, and an absolute path
            // replaces the root entirely, as Path.resolve does.
            Path backupsRoot = resolveConfiguredPath(serverRoot, configModel.storage().path(), "./backups", "backup.storage.path");
            Path tempRoot = resolveConfiguredPath(serverRoot, configModel.storage().tempPath(), "./backups/tmp", "backup.storage.temp_path");

            StorageService storage = new LocalStorageService(backupsRoot, tempRoot);
            BackupAuditLogger auditLogger = new BackupAuditLogger(getDataFolder().toPath());
            RetentionService retentionService = new RetentionServiceImpl(storage, configModel.retention(), auditLogger);
            List<CompressionService> compressionServices = List.of(
                    new ExternalBinaryCompressionService(binaryManager),
                    new ZipCompressionService()
            );

            this.backupManager = new BackupManagerImpl(
                    this,
                    configModel,
                    storage,
                    retentionService,
                    compressionServices,
                    auditLogger,
                    serverRoot,
                    fastStatsService
            );
            this.schedulerService = new SchedulerServiceImpl(this, backupManager, configModel, auditLogger);
            // Started only after the manager exists, since the scheduler is handed that manager.
            this.schedulerService.start();

            registerCommands();
            // The listener is registered against this plugin, which is exactly what
            // HandlerList.unregisterAll(this) removes on reload.
            getServer().getPluginManager().registerEvents(new BackupJoinListener(backupManager, configModel), this);
            getLogger().info("BetterBackups initialized.");
        } catch (IOException ex) {
            // Wrapped unchecked so that onEnable, or the reload command, fails loudly.
            throw new IllegalStateException("Failed to initialize BetterBackups", ex);
        }
    }

    /**
     * Falls back to the default when the cleaned value is blank or cannot form a path. For
     * example, " ./data\bk " becomes "./data/bk", which resolves to <root>/data/bk.
     */
    private Path resolveConfiguredPath(Path serverRoot, String configuredValue, String fallback, String key) {
        String normalized = normalizePathString(configuredValue);
        if (normalized.isBlank()) {
            return serverRoot.resolve(fallback).normalize();
        }

        try {
            return serverRoot.resolve(normalized).normalize();
        } catch (InvalidPathException ex) {
            // The warning shows the raw configured value, not the cleaned one, so the admin sees
            // exactly what was written.
            getLogger().warning("Invalid path in " + key + ": '" + configuredValue + "'. Using fallback '" + fallback + "'");
            return serverRoot.resolve(fallback).normalize();
        }
    }

    private String normalizePathString(String raw) {
        // Returning "" lets the caller's isBlank check pick the fallback for null input as well.
        if (raw == null || raw.isBlank()) {
            return "";
        }

        StringBuilder cleaned = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // Control characters such as tabs and newlines are dropped anywhere in the string, not
            // only at its ends, before trimming.
            if (!Character.isISOControl(ch)) {
                cleaned.append(ch);
            }
        }
        String value = cleaned.toString().trim();
        // Backslashes become forward slashes so Windows-style separators still split into path
        // segments on any OS.
        value = value.replace('\\', '/');
        return value;
    }

    private void registerCommands() {
        PluginCommand command = getCommand("backup");
        if (command == null) {
            // Fails initialization outright rather than leaving the plugin running with no way to
            // invoke backups.
            throw new IllegalStateException("Command 'backup' is not defined in plugin.yml");
        }
        BackupCommand executor = new BackupCommand(this, backupManager);
        command.setExecutor(executor);
        // One instance serves as both executor and tab completer, so both use the same manager.
        command.setTabCompleter(executor);
    }

    /**
     * Returns the active configuration model.
     *
     * @return active plugin config model
     */
    public BackupPluginConfig getConfigModel() {
        return configModel;
    }
}
