package com.cyvezo.exampleplugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * Sends completed advancements to Telegram with their Russian titles.
 */
public class AdvancementListener implements Listener {

    private final TelegramService telegramService;

    public AdvancementListener(TelegramService telegramService) {
        this.telegramService = telegramService;
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        // The path without the namespace, e.g. "story/mine_stone". Recipe unlocks come through this
        // event too and are not announced.
        String path = event.getAdvancement().getKey().getKey();
        if (path.startsWith("recipes/")) return;

        telegramService.sendAdvancement(event.getPlayer(), AdvancementNames.translate(path));
    }
}
