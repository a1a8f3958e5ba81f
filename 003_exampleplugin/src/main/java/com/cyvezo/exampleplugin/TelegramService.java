/*
 * Owns the Telegram bot's lifecycle and every outgoing message. start validates the config and
 * registers the bot on a single worker thread, and stop shuts that thread down and ends the
 * polling session. Send methods no-op unless start created a bot. Chat messages and advancements
 * are also held back in topic mode while no thread is bound. Chat id, thread id and topic mode are
 * read from the plugin config on every call, and /specstart writes the thread id back to it.
 */
package com.cyvezo.exampleplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.generics.BotSession;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

/**
 * TelegramService wraps the Telegram bot lifecycle.
 * 
 * Supports:
 * - sendServerStart(): server is enabling...
 * - sendServerStop(): server is disabling...
 * - sendGlobalChat(), sendAdvancement(), broadcastFromTelegram()
 * - sendOnlineList(): /online command support
 */
public class TelegramService {

    private final ExamplePlugin plugin;
    /**
     * A single worker runs the bot registration and /online replies one at a time, in submission
     * order.
     */
    private final ExecutorService async = Executors.newSingleThreadExecutor();

    /**
     * Assigned on the worker thread once registration succeeds, and stays null if it fails.
     */
    private BotSession botSession;
    /**
     * Non-null means start found a valid config; isEnabled depends on this alone.
     */
    private SpecTelegramBot bot;

    public TelegramService(ExamplePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        boolean enabled = plugin.getConfig().getBoolean("telegram.enabled", false);
        String token = plugin.getConfig().getString("telegram.bot-token", "");
        String username = plugin.getConfig().getString("telegram.bot-username", "");

        // If any setting is missing or blank, start returns with bot null, so every send method
        // does nothing.
        if (!enabled || token == null || token.isBlank() || username == null || username.isBlank()) {
            return;
        }

        long chatId = plugin.getConfig().getLong("telegram.chat-id", 0L);
        if (chatId == 0L) return;

        // A blank api-url keeps Telegram's own address.
        DefaultBotOptions options = new DefaultBotOptions();
        String apiUrl = plugin.getConfig().getString("telegram.api-url", "");
        if (apiUrl != null && !apiUrl.isBlank()) {
            // Trailing slashes are stripped before "/bot" is appended, so a base "x//" becomes
            // "x/bot".
            options.setBaseUrl(apiUrl.replaceAll("/+$", "") + "/bot");
        }

        // The bot is set before registration runs, so isEnabled is already true while registration
        // is pending, and stays true even if registration fails.
        bot = new SpecTelegramBot(plugin, this, options, token, username);

        async.execute(() -> {
            try {
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                botSession = botsApi.registerBot(bot);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to start Telegram bot: " + e.getMessage());
            }
        });
    }

    public void stop() {
        // Interrupts a registration still in progress and waits for it to end, so a session it
        // still created is stopped below.
        async.shutdownNow();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (botSession != null) {
            botSession.stop();
        }
        // Clearing bot makes isEnabled false, so sends after stop are ignored.
        botSession = null;
        bot = null;
    }

    public boolean isEnabled() {
        return bot != null;
    }

    /**
     * Returns 0 when the key is missing; start never creates a bot in that case.
     */
    public long getChatId() {
        return plugin.getConfig().getLong("telegram.chat-id", 0L);
    }

    /**
     * Returns null when topic mode is off, or when the thread id is unset or cannot be parsed. A
     * number stored in config is narrowed with intValue. A string such as "42" gives 42, while
     * "abc" gives null.
     */
    public Integer getThreadIdOrNull() {
        if (!plugin.getConfig().getBoolean("telegram.topic-mode.enabled", true)) return null;

        Object raw = plugin.getConfig().get("telegram.topic-mode.thread-id");
        if (raw == null) return null;
        if (raw instanceof Number n) return n.intValue();

        try {
            return Integer.valueOf(Objects.toString(raw));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isTopicModeEnabled() {
        return plugin.getConfig().getBoolean("telegram.topic-mode.enabled", true);
    }

    /**
     * saveConfig writes the file right away, so the bound thread survives a restart.
     */
    public void setThreadId(Integer threadId) {
        plugin.getConfig().set("telegram.topic-mode.thread-id", threadId);
        plugin.saveConfig();
    }

    /**
     * Backslash-escapes the backslash and every character MarkdownV2 reserves, so names and chat
     * text are sent as they are and cannot open markup or be refused by Telegram.
     */
    private String escapeMd(String text) {
        // For example, "a_b.c" becomes "a\_b\.c".
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ("\\_*[]()~`>#+-=|{}.!".indexOf(c) >= 0) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    // --- Public API ---

    public void sendGlobalChat(Player sender, String message) {
        if (!isEnabled()) return;
        // In topic mode with no thread bound, nothing is sent, so chat never lands outside a
        // topic. The start and stop notices skip this check.
        if (isTopicModeEnabled() && getThreadIdOrNull() == null) return;

        // The brackets in the literal are pre-escaped, and the asterisks make the name bold.
        bot.sendToTelegram("💬 *\\[" + escapeMd(sender.getName()) + "\\]* " + escapeMd(message));
    }

    public void sendAdvancement(Player player, String titlePlain) {
        if (!isEnabled()) return;
        if (isTopicModeEnabled() && getThreadIdOrNull() == null) return;

        bot.sendToTelegram("🏆 *\\[" + escapeMd(player.getName()) + "\\]* получил достижение: *" + escapeMd(titlePlain) + "*");
    }

    public void broadcastFromTelegram(String author, String text) {
        // Telegram updates arrive off the main thread, so delivery to players is moved onto the
        // server thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.sendMessage(ChatUtil.buildTelegramMessage(author, text));
            }
        });
    }

    public void sendServerStart() {
        if (!isEnabled()) return;
        // The exclamation mark is pre-escaped for MarkdownV2; the stop notice escapes its dots the
        // same way.
        bot.sendToTelegram("🟢 Сервер запущен\\!");
    }

    public void sendServerStop() {
        if (!isEnabled()) return;
        bot.sendToTelegram("🔴 Сервер выключается\\.\\.\\.");
    }

    public void sendOnlineList() {
        if (!isEnabled()) return;

        // The list is built and sent on the worker thread, so the blocking send does not hold up
        // the thread delivering updates.
        async.execute(() -> {
            try {
                List<String> names = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
                // Names are sorted ignoring letter case, so "alex" comes before "Bob".
                Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

                if (names.isEmpty()) {
                    bot.sendToTelegram("👥 Онлайн: *0* игроков\\.");
                    return;
                }

                // The count is digits only and needs no escaping; "*" makes it bold.
                StringBuilder sb = new StringBuilder("👥 Онлайн: *")
                        .append(names.size())
                        .append("*\n");

                for (String n : names) sb.append("• ").append(escapeMd(n)).append("\n");

                // trim removes the newline left after the last name.
                bot.sendToTelegram(sb.toString().trim());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to build online list: " + e.getMessage());
            }
        });
    }
}
