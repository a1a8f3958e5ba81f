/*
 * Receives long-polling updates from Telegram and sends messages back. Incoming text from the
 * configured chat is handled in this order: the /specstart and /online commands first, then the
 * topic lock, and only then forwarding into the game. Chat id and thread id are read from
 * TelegramService on every use, so config changes take effect without rebuilding the bot. Outgoing
 * text is sent as MarkdownV2, so callers must already have escaped it.
 */
package com.cyvezo.exampleplugin;

import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

/**
 * SpecTelegramBot handles updates received from Telegram.
 * 
 * Additional command:
 * - /online  -> sends the current online player list back to Telegram
 */
public class SpecTelegramBot extends TelegramLongPollingBot {

    private final ExamplePlugin plugin;
    private final TelegramService telegramService;
    private final String token;
    private final String username;

    public SpecTelegramBot(ExamplePlugin plugin, TelegramService telegramService, DefaultBotOptions options,
                           String token, String username) {
        // The token goes to the superclass and is also kept for getBotToken. The options carry the
        // API address.
        super(options, token);
        this.plugin = plugin;
        this.telegramService = telegramService;
        this.token = token;
        this.username = username;
    }

    @Override
    public String getBotUsername() {
        return username;
    }

    @Override
    public void onUpdateReceived(Update update) {
        if (update == null) return;
        if (!update.hasMessage()) return;

        Message msg = update.getMessage();
        if (msg == null || !msg.hasText()) return;

        long chatId = msg.getChatId();
        // Updates from any other chat are dropped silently. Because the id is read from config
        // each time, a changed chat-id applies at once.
        if (chatId != telegramService.getChatId()) {
            return;
        }

        String text = msg.getText().trim();

        // special commands
        if (text.equalsIgnoreCase("/specstart") || text.startsWith("/specstart@")) {
            // The thread id is null when the message was not posted inside a forum topic.
            Integer threadId = msg.getMessageThreadId();
            if (threadId == null) {
                // The backslashes escape characters that MarkdownV2 reserves. This reply goes to
                // the previously bound thread, if there is one.
                sendSystemMessage("Команду /specstart нужно писать внутри темы \\(topic\\)\\.");
                return;
            }

            // The id is saved to config, so later sends, including the confirmation on the next
            // line, go to this thread.
            telegramService.setThreadId(threadId);
            sendSystemMessage("Ок\\. Тема привязана \\(threadId\\=" + threadId + "\\)\\.");
            return;
        }

        // Like /specstart, this is handled before the topic lock, so it works from any topic.
        if (text.equalsIgnoreCase("/online") || text.startsWith("/online@")) {
            telegramService.sendOnlineList();
            return;
        }

        // topic lock
        if (telegramService.isTopicModeEnabled()) {
            Integer required = telegramService.getThreadIdOrNull();
            Integer current = msg.getMessageThreadId();
            if (required == null || current == null || !required.equals(current)) {
                return;
            }
        }

        // Only the sender's first name is used, and "TG" when the sender is missing.
        String author = (msg.getFrom() != null) ? msg.getFrom().getFirstName() : "TG";
        telegramService.broadcastFromTelegram(author, text);
    }

    /**
     * Send message to Telegram chat (and thread if configured).
     * Called from other classes (TelegramService).
     */
    public void sendToTelegram(String text) {
        // Sends already-escaped MarkdownV2 text to the configured chat, and to the bound thread if
        // there is one. Failures are logged, not thrown.
        SendMessage sm = new SendMessage();
        sm.setChatId(String.valueOf(telegramService.getChatId()));
        sm.setText(text);

        sm.setParseMode("MarkdownV2");

        Integer threadId = telegramService.getThreadIdOrNull();
        if (threadId != null) {
            sm.setMessageThreadId(threadId);
        }

        try {
            // execute is a blocking HTTP call and runs on the caller's thread.
            execute(sm);
        } catch (TelegramApiException e) {
            plugin.getLogger().warning("Failed to send message to Telegram: " + e.getMessage());
        }
    }

    /**
     * Sends a system message to the chat (and thread if configured); failures are ignored.
     *
     * @param text message text
     */
    private void sendSystemMessage(String text) {
        // Same as sendToTelegram, except that a failure is swallowed without logging.
        SendMessage sm = new SendMessage();
        sm.setChatId(String.valueOf(telegramService.getChatId()));
        sm.setText(text);
        sm.setParseMode("MarkdownV2");

        Integer threadId = telegramService.getThreadIdOrNull();
        if (threadId != null) {
            sm.setMessageThreadId(threadId);
        }

        try {
            execute(sm);
        } catch (TelegramApiException ignored) {
            // keep silent
        }
    }

    @Override
    public String getBotToken() {
        return token;
    }
}
