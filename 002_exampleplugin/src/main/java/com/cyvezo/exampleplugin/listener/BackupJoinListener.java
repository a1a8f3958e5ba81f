package com.cyvezo.exampleplugin.listener;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.service.BackupManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class BackupJoinListener implements Listener {
    private final BackupManager backupManager;
    private final BackupPluginConfig config;

    /**
     * Create join restriction listener.
     *
     * @param backupManager backup manager
     * @param config plugin config
     */
    public BackupJoinListener(BackupManager backupManager, BackupPluginConfig config) {
        this.backupManager = backupManager;
        this.config = config;
    }

    /**
     * Block joins while backup operations are actively running.
     *
     * @param event player login event
     */
    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        if (!config.playerRestrictions().blockJoinsDuringBackup()) {
            return;
        }

        if (backupManager.isBackupRunning()) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, config.playerRestrictions().joinKickMessage());
        }
    }
}
