/*
 * Replaces the server's chat handling with two scopes, local and global. A message that starts
 * with the configured prefix loses that prefix and goes to every online player and on to Telegram.
 * Any other message goes only to players in the same world within the configured radius. Each
 * message gets the rank prefix from ChatUtil and a colored scope tag.
 */
package com.cyvezo.exampleplugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Intercepts chat and routes local/global chat.
 */
public class ChatListener implements Listener {

    private final ExamplePlugin plugin;
    private final TelegramService telegramService;

    public ChatListener(ExamplePlugin plugin, TelegramService telegramService) {
        this.plugin = plugin;
        this.telegramService = telegramService;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        String messagePlain = TextUtil.plain(event.message());

        // If this prefix is set to an empty string, startsWith is true for every message, so all
        // chat becomes global.
        String globalPrefix = plugin.getConfig().getString("chat.global-prefix", "!");
        boolean isGlobal = messagePlain.startsWith(globalPrefix);

        String content = messagePlain;
        if (isGlobal) {
            // "!hi" becomes "hi". A lone "!" becomes an empty string and is handled by the check
            // below.
            content = messagePlain.substring(globalPrefix.length()).trim();
        }

        // Empty content returns before the event is cancelled, so the server's own chat handling
        // still processes it.
        if (content.isEmpty()) return;
        // Cancelling stops the default broadcast, so players receive only the scoped copy sent
        // below.
        event.setCancelled(true);

        Component prefix = ChatUtil.buildPrefix(player);
        Component scope = isGlobal
                ? Component.text("[Г] ", NamedTextColor.GOLD)
                : Component.text("[Л] ", NamedTextColor.GREEN);

        Component formatted = prefix.append(scope).append(Component.text(content, NamedTextColor.WHITE));

        if (isGlobal) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(formatted);
            }
            // Only global messages reach Telegram, and only the text without the prefix.
            telegramService.sendGlobalChat(player, content);
        } else {
            // Squaring the radius lets the check use distanceSquared and avoid a square root. The
            // default 100 gives 10000.
            int radius = plugin.getConfig().getInt("chat.local-radius-blocks", 100);
            int radiusSq = radius * radius;
            Location from = player.getLocation();

            Set<Player> recipients = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Players in other worlds are skipped first, because Bukkit's distanceSquared
                // throws when the two locations are in different worlds. The sender is at distance
                // 0 and so always receives the message.
                if (!p.getWorld().equals(from.getWorld())) continue;
                if (p.getLocation().distanceSquared(from) <= radiusSq) {
                    recipients.add(p);
                }
            }

            for (Player recipient : recipients) {
                recipient.sendMessage(formatted);
            }
        }
    }
}
