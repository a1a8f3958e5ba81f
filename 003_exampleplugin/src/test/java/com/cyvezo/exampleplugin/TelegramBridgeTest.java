/*
 * Runs the plugin on a test Server whose web endpoint logs Telegram API calls as "[web]" lines. It
 * drives players and incoming Telegram updates through console commands and asserts on the
 * server's output lines. Each test calls start first, and stop runs after every test. Outgoing
 * text is checked with punctuation backslash-escaped, as in "\\!".
 */
package com.cyvezo.exampleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelegramBridgeTest {
    @TempDir
    Path root;
    Server server;

    /** Starts the server with the bot pointed at the web stand-in; topic is a thread-id line or "". */
    private void start(boolean enabled, String topic) throws Exception {
        server = new Server(root);
        // Port 0 lets the web server pick a free port, and the real port goes into api-url so that
        // the bot's calls land on it and are logged.
        int port = server.startWeb(0, null).port();
        Path data = Files.createDirectories(root.resolve("plugins/SpecTelegram"));
        // The config is written before load so that the plugin starts with these values. topic is
        // appended under topic-mode, so it needs four spaces of indent, and "" leaves the thread
        // id unset.
        Files.writeString(data.resolve("config.yml"), "telegram:\n  enabled: " + enabled
                + "\n  bot-token: '1:t'\n  bot-username: bot\n  chat-id: -100\n  api-url: http://127.0.0.1:" + port
                + "\n  topic-mode:\n    enabled: true\n" + topic);
        server.load(Path.of("target/classes"));
        server.enableAll();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    private boolean has(String line) {
        return server.lines().contains(line);
    }

    private long sent() {
        // Counts outgoing Telegram messages by their logged line. It proves that nothing is sent
        // when telegram.enabled is false.
        return server.lines().stream().filter(line -> line.startsWith("[web] telegram sendMessage")).count();
    }

    @Test
    void startAndStopNoticesReachTelegram() throws Exception {
        start(true, "");
        assertTrue(Files.exists(root.resolve("plugins/SpecTelegram/config.yml")));
        // "thread -" marks a message with no thread id, which is the case here because this test
        // sets no thread-id.
        assertTrue(server.waitFor("[web] telegram sendMessage chat -100 thread -: 🟢 Сервер запущен\\!", 15000));
        server.stop();
        assertTrue(has("[web] telegram sendMessage chat -100 thread -: 🔴 Сервер выключается\\.\\.\\."));
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[web] telegram refused")));
    }

    @Test
    void telegramOffSendsNothingAndChatStillWorks() throws Exception {
        start(false, "    thread-id: 7\n");
        run("join Alice", "Alice: !hi");
        server.tick(40);
        assertTrue(has("[-> Alice] ⛏ | Alice [Г] hi"));
        assertEquals(0, sent());
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[web] POST")), "no bot runs");
    }

    @Test
    void globalAndLocalChat() throws Exception {
        start(true, "    thread-id: 7\n");
        // Alice is op and gets the ⚔ prefix, while the others get ⛏. Bob at x 80 hears Alice's
        // local chat, Carol at x 101 does not, and Dave is in the nether.
        run("join Alice op", "join Bob", "join Carol", "join Dave", "move Bob 80 64 0", "move Carol 101 64 0",
                "move Dave 1 64 0 world_nether", "Alice: local words", "Bob: !  every_one (look) - 1+1=2 #{x}|~>`.! ",
                "Alice: !", "Carol: ");
        assertTrue(has("[-> Alice] ⚔ | Alice [Л] local words") && has("[-> Bob] ⚔ | Alice [Л] local words"));
        assertFalse(has("[-> Carol] ⚔ | Alice [Л] local words") || has("[-> Dave] ⚔ | Alice [Л] local words"),
                "out of range or in another world");
        for (String name : new String[] {"Alice", "Bob", "Carol", "Dave"}) {
            // A leading ! makes the message global, so every player gets it in any world. The !
            // and the surrounding spaces are stripped, and the rest stays as typed.
            assertTrue(has("[-> " + name + "] ⛏ | Bob [Г] every_one (look) - 1+1=2 #{x}|~>`.!"));
        }
        assertTrue(has("[-> Bob] <Alice> !"), "a bare prefix is left to normal chat");
        // The Telegram copy of the same text escapes every special character, such as _ ( ) - + =
        // # { } | ~ > ` . !
        assertTrue(server.waitFor("[web] telegram sendMessage chat -100 thread 7: 💬 *\\[Bob\\]* "
                + "every\\_one \\(look\\) \\- 1\\+1\\=2 \\#\\{x\\}\\|\\~\\>\\`\\.\\!", 15000));
        assertFalse(server.lines().stream().anyMatch(line -> line.contains("local words") && line.startsWith("[web]")));
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[web] telegram refused")));
    }

    @Test
    void advancementsGoToTelegram() throws Exception {
        start(true, "    thread-id: 7\n");
        // recipes/misc/torch must be dropped. story/mine_stone has a Russian title, while
        // story/new_one has none, so its raw path is sent with the underscore escaped.
        run("join Alice", "advance Alice recipes/misc/torch", "advance Alice story/mine_stone", "advance Alice story/new_one");
        assertTrue(server.waitFor("🏆 *\\[Alice\\]* получил достижение: *Добыча камня*", 15000));
        assertTrue(server.waitFor("🏆 *\\[Alice\\]* получил достижение: *story/new\\_one*", 5000));
        assertFalse(server.lines().stream().anyMatch(line -> line.contains("recipes") && line.startsWith("[web] telegram send")));
    }

    @Test
    void tabListNames() throws Exception {
        start(false, "");
        run("join Alice op", "join Bob", "look Alice", "look Bob");
        // Ops get ⚔ and other players get ⛏, in both the list name and the display name, and the
        // tags stay empty.
        assertTrue(has("[look] Alice tags [], list name ⚔ Alice, display name ⚔ Alice"));
        assertTrue(has("[look] Bob tags [], list name ⛏ Bob, display name ⛏ Bob"));
    }

    @Test
    void messagesFromTelegram() throws Exception {
        start(true, "");
        run("join Alice", "join bob");
        assertTrue(server.waitFor("Сервер запущен", 15000));
        // "tg <chat> <thread or -> <sender>: <text>" injects an update. Before a topic is bound,
        // plain text is ignored and /specstart outside a topic gets a hint reply.
        run("tg -100 - Carol: too early", "tg -100 - Carol: /specstart");
        assertTrue(server.waitFor("thread -: Команду /specstart нужно писать внутри темы \\(topic\\)\\.", 5000));
        run("tg -100 42 Carol: /specstart");
        assertTrue(server.waitFor("thread 42: Ок\\. Тема привязана \\(threadId\\=42\\)\\.", 5000));
        assertTrue(Files.readString(root.resolve("plugins/SpecTelegram/config.yml")).contains("thread-id: 42"));
        // Once thread 42 is bound, only chat -100 thread 42 is relayed, and other chats and
        // threads are dropped. /online sent without a thread is still answered, in thread 42.
        run("tg -999 42 Mallory: elsewhere", "tg -100 5 Carol: other topic", "tg -100 42 Carol: hello", "tg -100 - Carol: /online");
        assertTrue(server.waitFor("[-> bob] [TG] Carol: hello", 5000));
        assertTrue(server.waitFor("thread 42: 👥 Онлайн: *2*\n• Alice\n• bob", 5000));
        assertTrue(has("[-> Alice] [TG] Carol: hello"));
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[-> ") && (line.contains("too early")
                || line.contains("elsewhere") || line.contains("other topic"))), "other chats and topics are ignored");
    }
}
