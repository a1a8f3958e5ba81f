// Stand-in for the outside web servers the plug-ins call (none can be reached here), part of the
// stand-in host: Discord's webhook endpoint, the Telegram Bot API and plain file downloads
// (Modrinth's version list, a 7-Zip archive). Listens on 127.0.0.1 and prints every request.
package org.bukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Unlike the real services, no token or credential is checked here: any POST under /api/webhooks/
 * gets 204 whatever its body, and any /bot<token>/<method> path reaches the Telegram handler with
 * one fixed bot identity.
 */
public class WebStandIn {
    private static final String RESERVED = "[]()~>#+-=|{}.!";

    private final Server server;
    private final Path webRoot;
    private final HttpServer http;
    private final List<JsonObject> updates = new ArrayList<>();
    private int nextUpdateId = 1;
    private int nextMessageId = 1;

    public WebStandIn(Server server, int port, Path webRoot) throws IOException {
        this.server = server;
        this.webRoot = webRoot == null ? null : webRoot.toAbsolutePath().normalize();
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Web stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        server.print("[web] listening on http://127.0.0.1:" + port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Console line "tg CHAT THREAD|- FROM: TEXT": a message update for getUpdates. */
    public void queueTelegram(String line) {
        String[] head = line.substring(0, line.indexOf(": ")).split("\\s+");
        JsonObject chat = new JsonObject();
        chat.addProperty("id", Long.parseLong(head[1]));
        chat.addProperty("type", "supergroup");
        JsonObject from = new JsonObject();
        from.addProperty("id", Math.abs((long) head[3].hashCode()));
        from.addProperty("is_bot", false);
        from.addProperty("first_name", head[3]);
        JsonObject message = new JsonObject();
        JsonObject update = new JsonObject();
        synchronized (updates) {
            message.addProperty("message_id", nextMessageId++);
            update.addProperty("update_id", nextUpdateId++);
        }
        message.addProperty("date", System.currentTimeMillis() / 1000L);
        message.add("chat", chat);
        message.add("from", from);
        message.addProperty("text", line.substring(line.indexOf(": ") + 2));
        if (!head[2].equals("-")) {
            message.addProperty("message_thread_id", Integer.parseInt(head[2]));
            message.addProperty("is_topic_message", true);
        }
        update.add("message", message);
        synchronized (updates) {
            updates.add(update);
            updates.notifyAll();
        }
        server.print("[web] telegram update queued " + update);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path file = webRoot == null ? null : webRoot.resolve(path.substring(1)).normalize();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            server.print("[web] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (exchange.getRequestMethod().equals("POST") && path.startsWith("/api/webhooks/")) {
                server.print("[web] discord " + body);
                exchange.sendResponseHeaders(204, -1);
            } else if (path.matches("/bot[^/]+/[^/]+")) {
                telegram(exchange, path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT),
                        params(exchange.getRequestURI().getRawQuery(), body));
            } else if (exchange.getRequestMethod().equals("GET") && file != null && file.startsWith(webRoot)
                    && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A JSON body, or form/query parameters, as one JSON object. */
    private static JsonObject params(String query, String body) {
        if (body.strip().startsWith("{")) {
            return JsonParser.parseString(body).getAsJsonObject();
        }
        JsonObject params = new JsonObject();
        for (String source : new String[] {query, body}) {
            if (source == null || source.isEmpty()) {
                continue;
            }
            for (String pair : source.split("&")) {
                String[] kv = pair.split("=", 2);
                params.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private void telegram(HttpExchange exchange, String method, JsonObject params) throws IOException {
        JsonElement result;
        switch (method) {
            case "deletewebhook" -> result = JsonParser.parseString("true");
            case "getme" -> result = JsonParser.parseString(
                    "{\"id\":1,\"is_bot\":true,\"first_name\":\"StandIn\",\"username\":\"standin_bot\"}");
            // Telegram's timeout and limit parameters are ignored here: a call holds for at most
            // one second and then returns every queued update from offset on.
            case "getupdates" -> result = updatesAfter(params.has("offset") ? params.get("offset").getAsLong() : 0L);
            case "sendmessage" -> {
                // A sendMessage without text throws a NullPointerException here instead of getting
                // Telegram's 400 error.
                String text = params.get("text").getAsString();
                String thread = params.has("message_thread_id") ? params.get("message_thread_id").getAsString() : "-";
                server.print("[web] telegram sendMessage chat " + params.get("chat_id").getAsString() + " thread " + thread
                        + ": " + text);
                // This check is rough: unbalanced bold, italic or other entity marks pass, and
                // Telegram's rules inside code spans are not applied, so some texts that Telegram
                // refuses are accepted here.
                Character reserved = params.has("parse_mode") && params.get("parse_mode").getAsString().equals("MarkdownV2")
                        ? unescaped(text) : null;
                if (reserved != null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("ok", false);
                    error.addProperty("error_code", 400);
                    error.addProperty("description", "Bad Request: can't parse entities: Character '" + reserved
                            + "' is reserved and must be escaped with the preceding '\\'");
                    server.print("[web] telegram refused: " + error.get("description").getAsString());
                    send(exchange, 400, error.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                result = message(params, text);
            }
            default -> {
                send(exchange, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.add("result", result);
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Queued updates from offset on, waiting up to a second when there are none. */
    private JsonArray updatesAfter(long offset) {
        JsonArray result = new JsonArray();
        synchronized (updates) {
            // A negative offset removes nothing here, while Telegram reads it as counting back
            // from the newest update.
            updates.removeIf(update -> update.get("update_id").getAsLong() < offset);
            if (updates.isEmpty()) {
                try {
                    updates.wait(1000L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            updates.forEach(result::add);
        }
        return result;
    }

    /**
     * The returned message has no from field, though Telegram fills it with the bot.
     */
    private JsonObject message(JsonObject params, String text) {
        JsonObject chat = new JsonObject();
        chat.addProperty("id", params.get("chat_id").getAsLong());
        chat.addProperty("type", "supergroup");
        JsonObject message = new JsonObject();
        synchronized (updates) {
            message.addProperty("message_id", nextMessageId++);
        }
        message.addProperty("date", System.currentTimeMillis() / 1000L);
        message.add("chat", chat);
        message.addProperty("text", text);
        if (params.has("message_thread_id")) {
            message.add("message_thread_id", params.get("message_thread_id"));
        }
        return message;
    }

    /**
     * The first reserved MarkdownV2 character that stands unescaped outside markup, or null. Markup
     * here: bold, italic, underline, strikethrough and spoiler marks, code spans, [links](url) and a
     * ">" quote at the start of a line.
     */
    static Character unescaped(String text) {
        Set<Integer> markup = new HashSet<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '`') {
                int end = text.indexOf('`', i + 1);
                i = end < 0 ? text.length() : end;
            } else if (c == '~' || (c == '|' && i + 1 < text.length() && text.charAt(i + 1) == '|')) {
                i += c == '|' ? 1 : 0;
            } else if (c == '>' && (i == 0 || text.charAt(i - 1) == '\n')) {
                continue;
            } else if (c == '[' && text.indexOf("](", i) > 0 && text.indexOf(')', text.indexOf("](", i)) > 0) {
                int close = text.indexOf("](", i);
                markup.add(close);
                markup.add(close + 1);
                markup.add(text.indexOf(')', close));
            } else if (RESERVED.indexOf(c) >= 0 && !markup.contains(i)) {
                return c;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
