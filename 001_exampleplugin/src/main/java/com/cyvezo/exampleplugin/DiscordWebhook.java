/*
 * Builds rich-embed chat messages for a cheat-check plugin and posts them as JSON to one webhook
 * URL held per instance. Each public send method checks the plugin's discord.enabled flag, fills
 * an embed with a title, a formatted description, one of five fixed phrases picked at random, an
 * RGB colour and a footer, then hands it to sendMessage. sendMessage wraps the embed in a payload
 * with the configured bot name and avatar and posts it on a background thread, so callers never
 * wait and only the log shows the outcome. testConnection instead posts a fixed test payload
 * synchronously and reports success as a boolean.
 */
package com.cyvezo.exampleplugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DiscordWebhook {
    
    /**
     * One HTTP client and one Gson instance are static, so every DiscordWebhook shares them; the
     * client's connection pool is reused across all posts.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    /**
     * Not validated here; testConnection rejects a null or blank URL, while sendMessage passes it
     * straight to the request builder, whose exception then lands in the generic catch and is
     * logged.
     */
    private final String webhookUrl;
    private final NatsukiCheatChecker plugin;
    
    public DiscordWebhook(NatsukiCheatChecker plugin, String webhookUrl) {
        this.plugin = plugin;
        this.webhookUrl = webhookUrl;
    }
    
    public void sendCheckStart(String adminName, String playerName, String checkType) {
        // The default of true means a config with no discord.enabled key still sends; only an
        // explicit false silences the method.
        if (!plugin.getConfig().getBoolean("discord.enabled", true)) return;
        
        // Цундеровские фразы для начала проверки
        String[] tsunderePhrases = {
            "Кхм! Н-Нацуки сейчас всё проверит, бака!",
            "Н-не думай, что я делаю это для тебя! Просто проверка...",
            "Ч-черт! Почему я должна этим заниматься?! Ладно, проверяю...",
            "Только не думай, что мне интересно! Просто делаю...",
            "Кхм! Проверка началась, н-не то чтобы я хотела..."
        };
        
        // nextInt(length) returns 0 to length-1, 0 to 4 for these five phrases, so the index is
        // always in range.
        String randomPhrase = tsunderePhrases[new Random().nextInt(tsunderePhrases.length)];
        
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "🔍 НАЧАЛАСЬ ПРОВЕРКА!");
        // The check type is upper-cased before formatting, so "ac" and "AC" show the same.
        embed.addProperty("description", String.format(
            "**Админ:** %s\n" +
            "**Игрок:** %s\n" +
            "**Тип проверки:** %s\n\n" +
            "%s",
            adminName, playerName, checkType.toUpperCase(), randomPhrase
        ));
        // getRGB returns ARGB with the alpha byte set, so masking keeps only the 24 colour bits;
        // for PINK, 0xFFFFAFAF becomes 0xFFAFAF, sent as the integer 16756655.
        embed.addProperty("color", Color.PINK.getRGB() & 0xFFFFFF);
        
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "🌸 NatsukiCheatChecker • Н-не то чтобы я хотела помогать...");
        embed.add("footer", footer);
        
        // The first argument becomes the plain message text above the embed.
        sendMessage("🔍 Проверка игроков", embed);
    }
    
    public void sendCheckApprove(String adminName, String playerName, String checkType, int duration) {
        if (!plugin.getConfig().getBoolean("discord.enabled", true)) return;
        
        // Цундеровские фразы для одобрения
        String[] tsunderePhrases = {
            "Н-не то чтобы я радовалась... но он чист!",
            "Кхм! Ну что ж, на этот раз пронесло...",
            "Ч-черт! Почему я вообще волновалась?! Ладно, чист...",
            "Только не думай, что я хвалю тебя! Просто факт...",
            "Ну и ладно! Прошел проверку, бака!"
        };
        
        String randomPhrase = tsunderePhrases[new Random().nextInt(tsunderePhrases.length)];
        
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "✅ ПРОВЕРКА ПРОЙДЕНА!");
        // Duration is printed as a bare integer followed by a seconds label, so callers must
        // already pass seconds.
        embed.addProperty("description", String.format(
            "**Игрок:** %s\n" +
            "**Админ:** %s\n" +
            "**Тип проверки:** %s\n" +
            "**Время:** %d сек.\n\n" +
            "%s",
            playerName, adminName, checkType.toUpperCase(), duration, randomPhrase
        ));
        // GREEN masks to 0x00FF00, which is 65280.
        embed.addProperty("color", Color.GREEN.getRGB() & 0xFFFFFF);
        
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "🌸 NatsukiCheatChecker • Б-бака! Даже не думай что я хвалила тебя!");
        embed.add("footer", footer);
        
        sendMessage("✅ Проверка пройдена", embed);
    }
    
    public void sendCheckDecline(String adminName, String playerName, String checkType, int duration) {
        if (!plugin.getConfig().getBoolean("discord.enabled", true)) return;
        
        // Цундеровские фразы для отклонения
        String[] tsunderePhrases = {
            "Н-Нацуки не терпит нечестную игру, бака!",
            "Ч-черт! Почему ты так поступаешь?! Нечестно!",
            "Я так и знала! Думал меня обмануть, бака?!",
            "Только не думай, что я расстроена! Просто злюсь!",
            "Кхм! Вот так вот! Нарушения правил, бака!"
        };
        
        String randomPhrase = tsunderePhrases[new Random().nextInt(tsunderePhrases.length)];
        
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "❌ ЧИТЕР ПОПАЛСЯ!");
        embed.addProperty("description", String.format(
            "**Игрок:** %s\n" +
            "**Админ:** %s\n" +
            "**Тип проверки:** %s\n" +
            "**Время:** %d сек.\n\n" +
            "**Обнаружены нарушения правил!**\n" +
            "%s",
            playerName, adminName, checkType.toUpperCase(), duration, randomPhrase
        ));
        // RED masks to 0xFF0000, which is 16711680.
        embed.addProperty("color", Color.RED.getRGB() & 0xFFFFFF);
        
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "🌸 NatsukiCheatChecker • Нечестная игра не прощается!");
        embed.add("footer", footer);
        
        sendMessage("❌ Читер пойман!", embed);
    }
    
    public void sendPluginStatus(String status) {
        if (!plugin.getConfig().getBoolean("discord.enabled", true)) return;
        
        // Цундеровские фразы для статуса плагина
        String[] tsunderePhrases = {
            "Н-не то чтобы мне было дело до этого...",
            "Кхм! Работаю, работаю... Не то чтобы я хотела...",
            "Ч-черт! Почему я вообще сообщаю об этом?!",
            "Только не думай, что я делаю это для тебя!",
            "Ну что ж, статус изменен, бака!"
        };
        
        String randomPhrase = tsunderePhrases[new Random().nextInt(tsunderePhrases.length)];
        
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "🎮 Статус плагина");
        // The time is taken when the embed is built, formatted in the server's default time zone
        // with a 24-hour clock, for example 21:05:09.
        embed.addProperty("description", String.format(
            "**Статус:** %s\n" +
            "**Время:** %s\n\n" +
            "%s",
            status, new SimpleDateFormat("HH:mm:ss").format(new Date()), randomPhrase
        ));
        
        // This is an exact, case-sensitive comparison against one literal, so any other status
        // string, including a different casing of the same word, gets the red colour.
        if (status.equals("ВКЛЮЧЕН")) {
            embed.addProperty("color", Color.GREEN.getRGB() & 0xFFFFFF);
        } else {
            embed.addProperty("color", Color.RED.getRGB() & 0xFFFFFF);
        }
        
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "🌸 NatsukiCheatChecker • Кхм! Я работаю, бака!");
        embed.add("footer", footer);
        
        sendMessage("🎮 Статус плагина", embed);
    }
    
    public void sendReport(String reporterName, String reportedName, String reason) {
        if (!plugin.getConfig().getBoolean("discord.enabled", true)) return;
        
        // Цундеровские фразы для нового репорта
        String[] tsunderePhrases = {
            "Кхм! Кто-то опять нарушает? Н-Нацуки разберётся!",
            "Н-не думай, что я волнуюсь! Просто запишу...",
            "Ч-черт! Ещё одна жалоба?! Ладно, передам админам...",
            "Только не думай, что я стукачка! Это просто репорт!",
            "Ну и ладно! Пусть админы смотрят, бака!"
        };
        
        String randomPhrase = tsunderePhrases[new Random().nextInt(tsunderePhrases.length)];
        
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "📢 НОВЫЙ РЕПОРТ!");
        embed.addProperty("description", String.format(
            "**Отправитель:** %s\n" +
            "**Нарушитель:** %s\n" +
            "**Причина:** %s\n\n" +
            "%s",
            reporterName, reportedName, reason, randomPhrase
        ));
        // ORANGE is (255, 200, 0), so it masks to 0xFFC800.
        embed.addProperty("color", Color.ORANGE.getRGB() & 0xFFFFFF);
        
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "🌸 NatsukiCheatChecker • Используйте /report list!");
        embed.add("footer", footer);
        
        sendMessage("📢 Новый репорт", embed);
    }
    
    /**
     * Returns without sending only when both content and embed are null; every caller here passes
     * both, so the payload always carries one embed.
     */
    private void sendMessage(String content, JsonObject embed) {
        if (content == null && embed == null) {
            return;
        }
        
        // runAsync with no executor runs the task on the common fork-join pool and returns at
        // once, so the blocking HTTP call below never stalls the caller's thread, and the returned
        // future is not kept.
        CompletableFuture.runAsync(() -> {
            try {
                // Создаем правильный Discord payload
                JsonObject payload = new JsonObject();
                
                // Настраиваем имя бота
                String botName = plugin.getConfig().getString("discord.bot-name", "🌸 Natsuki Bot");
                // The bot name is read from config on each send, so a config reload takes effect
                // on the next message without rebuilding this object.
                payload.addProperty("username", botName);
                
                // Настраиваем аватар бота (если указан URL)
                String avatarUrl = plugin.getConfig().getString("discord.bot-avatar", "https://ibb.co/yFj0xpnk");
                // An avatar value that is blank after trimming leaves avatar_url out, so the
                // webhook's own default avatar is used.
                if (!avatarUrl.trim().isEmpty()) {
                    payload.addProperty("avatar_url", avatarUrl);
                }
                
                // Blank text is dropped instead of sent as an empty content field.
                if (content != null && !content.trim().isEmpty()) {
                    payload.addProperty("content", content);
                }
                
                // Создаем массив embeds
                JsonArray embedsArray = new JsonArray();
                if (embed != null) {
                    embedsArray.add(embed);
                }
                // The embeds array is always present, even when empty.
                payload.add("embeds", embedsArray);
                
                String jsonPayload = gson.toJson(payload);
                plugin.getLogger().info("Отправка вебхука: " + jsonPayload);
                
                RequestBody body = RequestBody.create(
                    jsonPayload, 
                    MediaType.get("application/json; charset=utf-8")
                );
                
                Request request = new Request.Builder()
                    .url(webhookUrl)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", "NatsukiCheatChecker/1.0")
                    .build();
                
                // Try-with-resources closes the response and its body once the status is logged.
                try (Response response = client.newCall(request).execute()) {
                    // The body is read in full before the status check so its text can appear in
                    // the warning; a response without a body logs "No body".
                    String responseBody = response.body() != null ? response.body().string() : "No body";
                    
                    if (!response.isSuccessful()) {
                        plugin.getLogger().warning("Не удалось отправить Discord вебхук: " + response.code() + " - " + responseBody);
                        // The URL is logged in masked form only, with its last path segment
                        // hidden.
                        plugin.getLogger().warning("URL: " + maskWebhookUrl(webhookUrl));
                    } else {
                        plugin.getLogger().info("Discord вебхук успешно отправлен!");
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Ошибка при отправке Discord вебхука: " + e.getMessage());
            } catch (Exception e) {
                // Any other exception, including a bad URL or a config lookup failure, is logged
                // as severe so that the background task never ends with an uncaught error.
                plugin.getLogger().severe("Неожиданная ошибка при отправке вебхука: " + e.getMessage());
            }
        });
    }
    
    /**
     * Unlike the send methods, this ignores discord.enabled and the configured bot name, runs on
     * the caller's thread and blocks until the server answers or the client times out.
     */
    public boolean testConnection() {
        if (webhookUrl == null || webhookUrl.trim().isEmpty()) {
            return false;
        }
        
        try {
            // Создаем красивый тестовый embed
            JsonObject embed = new JsonObject();
            embed.addProperty("title", "🧪 Тестовое сообщение");
            embed.addProperty("description", "Кхм! Н-Нацуки проверяет связь... Работает!");
            embed.addProperty("color", Color.PINK.getRGB() & 0xFFFFFF);
            
            JsonObject footer = new JsonObject();
            footer.addProperty("text", "NatsukiCheatChecker • Тестирование");
            footer.addProperty("icon_url", "https://ibb.co/yFj0xpnk");
            embed.add("footer", footer);
            
            // Создаем payload для теста
            JsonObject payload = new JsonObject();
            // The test payload always includes text content as well as one embed.
            payload.addProperty("username", "Natsuki Bot");
            payload.addProperty("avatar_url", "https://ibb.co/yFj0xpnk");
            payload.addProperty("content", "🧪 Тестирование вебхука");
            
            JsonArray embedsArray = new JsonArray();
            embedsArray.add(embed);
            payload.add("embeds", embedsArray);
            
            String jsonPayload = gson.toJson(payload);
            plugin.getLogger().info("Тестовый вебхук: " + jsonPayload);
            
            RequestBody body = RequestBody.create(
                jsonPayload, 
                MediaType.get("application/json; charset=utf-8")
            );
            
            Request request = new Request.Builder()
                .url(webhookUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "NatsukiCheatChecker/1.0")
                .build();
            
            try (Response response = client.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "No body";
                
                // isSuccessful is true only for status codes 200 to 299, so a redirect or
                // rate-limit reply also counts as a failed test.
                if (!response.isSuccessful()) {
                    plugin.getLogger().warning("Тест вебхука не удался: " + response.code() + " - " + responseBody);
                    plugin.getLogger().warning("URL: " + maskWebhookUrl(webhookUrl));
                    return false;
                }
                
                plugin.getLogger().info("Тест вебхука успешен!");
                return true;
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Ошибка при тесте вебхука: " + e.getMessage());
            return false;
        } catch (Exception e) {
            // Every exception path returns false, so a caller only ever gets a boolean.
            plugin.getLogger().severe("Неожиданная ошибка при тесте вебхука: " + e.getMessage());
            return false;
        }
    }
    
    // Скрываем токен (последнюю часть пути) в URL вебхука перед записью в лог
    private static String maskWebhookUrl(String url) {
        if (url == null) {
            return "null";
        }
        int lastSlash = url.lastIndexOf('/');
        return lastSlash < 0 ? "***" : url.substring(0, lastSlash + 1) + "***";
    }
}
