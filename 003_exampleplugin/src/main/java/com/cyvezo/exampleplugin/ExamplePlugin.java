/*
 * Plugin entry point that wires everything together. On enable it writes the default config,
 * creates the Telegram service, registers the chat, advancement and tab listeners, starts the bot
 * and announces startup a second later. On disable it announces the shutdown and then stops the
 * service.
 */
package com.cyvezo.exampleplugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import shadow.io.papermc.paperlib.PaperLib;

public class ExamplePlugin extends JavaPlugin {

    private TelegramService telegramService;

    @Override
    public void onEnable() {
        PaperLib.suggestPaper(this);
        // This must run before TelegramService reads its telegram.* settings, so that a first
        // start has a config file to read from.
        saveDefaultConfig();

        telegramService = new TelegramService(this);

        // Register Listeners
        Bukkit.getPluginManager().registerEvents(new ChatListener(this, telegramService), this);
        Bukkit.getPluginManager().registerEvents(new AdvancementListener(telegramService), this);
        Bukkit.getPluginManager().registerEvents(new TabListener(), this);

        // Start Telegram (Async inside)
        telegramService.start();

        // 20 ticks is one second at the normal 20 ticks per second. sendServerStart checks only
        // that start created a bot, not that registration has finished.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            telegramService.sendServerStart();
        }, 20L); // 1 second delay
    }

    @Override
    public void onDisable() {
        if (telegramService != null) {
            // The stop notice is sent before stop(), while the bot is still set; after stop(),
            // isEnabled is false and the notice would be dropped.
            telegramService.sendServerStop();
            telegramService.stop();
            telegramService = null;
        }
    }
}
