/*
 * Runs the cheat-check plugin end to end inside a scripted server harness rooted in a JUnit temp
 * folder. Each test may write config.yml into the plugin's data folder, loads the compiled plugin
 * from target/classes and enables it. It then drives the server with console lines: joins, player
 * commands written as "Name: /cmd", moves, looks and ticks. Assertions read the harness's
 * collected output lines, the YAML files the plugin saves and the StatsManager counters of the
 * loaded plugin instance. Discord tests point the webhook URL at the harness's own web endpoint
 * and wait for the posted message text to appear among those lines.
 */
package com.cyvezo.exampleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NatsukiCheatCheckerTest {
    /**
     * A fresh server root per test; the plugin's data folder sits under it, so reports.yml and
     * stats.yml never leak between tests.
     */
    @TempDir
    Path root;
    /**
     * Set by start, startWithDiscord or directly; the restart test replaces it with a second
     * instance over the same root.
     */
    Server server;

    /**
     * Where the plugin keeps config.yml, reports.yml and stats.yml under the test root.
     */
    private Path data() {
        return root.resolve("plugins/NatsukiCheatChecker");
    }

    /** Starts the server, with the given config.yml lines (none: the bundled config). */
    private void start(String... config) throws Exception {
        // Only writes a config when lines are given; with none, the plugin writes its bundled file
        // on enable, which bundledConfigHasNoDiscord reads back.
        if (config.length > 0) {
            Files.createDirectories(data());
            Files.write(data().resolve("config.yml"), List.of(config));
        }
        // The config must be on disk before enableAll, because enabling is when the plugin reads
        // and validates it.
        server = new Server(root);
        server.load(Path.of("target/classes"));
        server.enableAll();
    }

    private void startWithDiscord(String... extra) throws Exception {
        server = new Server(root);
        // Port 0 picks a free port; the webhook URL below uses it, so webhook posts go to the
        // harness and tests can wait for their text.
        int port = server.startWeb(0, null).port();
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), "discord:\n  webhook-url: http://127.0.0.1:" + port
                + "/api/webhooks/1/token\n" + String.join("\n", extra) + "\n");
        server.load(Path.of("target/classes"));
        server.enableAll();
    }

    /**
     * Sends each line in order: "Admin: /natcheck Cheater ds" runs the command as that player,
     * while a bare "natcheck Cheater ds" runs it from the console.
     */
    private void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    /**
     * Exact whole-line match, unlike count below, which counts lines that merely contain the text.
     */
    private boolean has(String line) {
        return server.lines().contains(line);
    }

    private long count(String text) {
        return server.lines().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void enableWritesFilesAndResetsAnOutOfRangeCheckTime() throws Exception {
        // A max-check-time of 10 is below the allowed 30 to 3600, so enabling warns and resets the
        // value; the config has no discord key at all.
        start("settings:", "  max-check-time: 10");
        assertTrue(Files.exists(data().resolve("reports.yml")) && Files.exists(data().resolve("stats.yml")));
        assertTrue(has("[WARNING] [NatsukiCheatChecker] Максимальное время проверки должно быть между 30 и 3600 секунд."));
        // The reset to 300 is visible in the live config of the only loaded plugin.
        assertEquals(300, server.getPlugins().get(0).getConfig().getInt("settings.max-check-time"));
        assertTrue(has("[INFO] [NatsukiCheatChecker] Discord webhook не настроен."), "the key falls back to the placeholder");
    }

    @Test
    void bundledConfigHasNoDiscord() throws Exception {
        start();
        assertTrue(Files.readString(data().resolve("config.yml")).contains("YOUR_WEBHOOK_URL_HERE"));
        assertTrue(has("[INFO] [NatsukiCheatChecker] Discord webhook не настроен."));
        // A running check must not matter: with the bundled placeholder URL, the webhook status
        // query still reports it unset.
        run("join Admin op", "join Cheater", "Admin: /natcheck Cheater ds", "natsuki webhook status");
        assertTrue(has("[-> console] Discord webhook не настроен или отключен."));
    }

    @Test
    void enableAndDisableAreAnnouncedOnDiscord() throws Exception {
        startWithDiscord();
        assertTrue(has("[INFO] [NatsukiCheatChecker] Discord webhook успешно подключен!"));
        // Enabling posts an "on" status to the webhook; waitFor gives it up to 5000 ms to arrive.
        assertTrue(server.waitFor("**Статус:** ВКЛЮЧЕН", 5000));
        // Stopping the server disables the plugin, which posts the matching "off" status.
        server.stop();
        assertTrue(server.waitFor("**Статус:** ВЫКЛЮЧЕН", 5000));
    }

    @Test
    void checkFreezesAndShowsTheBossBar() throws Exception {
        startWithDiscord();
        // "look" dumps a player's position, speeds, invulnerability and boss bar, so the freeze
        // can be asserted from output lines.
        run("join Admin op", "join Cheater", "Admin: /natcheck Cheater ds", "look Cheater", "look Admin");
        assertTrue(has("[-> Cheater] Вы вызваны на проверку (ds)!"));
        assertTrue(has("[-> Admin] Проверка игрока Cheater начата!"));
        // A frozen target has walk and fly speed 0 and is invulnerable.
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[look] Cheater at")
                && line.contains("walk 0.00 fly 0.00 invulnerable true")));
        // At the start the bar's title ends with the check type in upper case ("- DS"), and the
        // bar is pink, solid and at progress 0.00.
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[look] Cheater boss bar") && line.contains("- DS\" PINK SOLID 0.00")));
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[look] Admin boss bar")));
        assertTrue(server.waitFor("**Тип проверки:** DS", 5000), "check start sent to Discord");
        // The pattern-match cast falls back to 0 if the first plugin is not the expected class,
        // which fails the assertion instead of throwing.
        assertEquals(1, server.getPlugins().get(0) instanceof NatsukiCheatChecker plugin
                ? plugin.getStatsManager().getTopAdmins(1).get(0).getTotalChecks() : 0);
    }

    @Test
    void checkRefusals() throws Exception {
        start();
        run("join Admin op", "join Bob", "join Cheater");
        // In order: Bob lacks permission, a missing type shows usage, the console is not a player,
        // Nobody is offline, Admin targets himself, and then two alias forms.
        run("Bob: /natcheck Cheater ds", "Admin: /natcheck Cheater", "natcheck Cheater ds", "Admin: /natcheck Nobody ds",
                "Admin: /natcheck Admin ds", "Admin: /monika Cheater ds", "Admin: /natsukicheck Cheater ds");
        assertTrue(has("[-> Bob] У вас нет прав для использования этой команды!"));
        assertTrue(has("[-> Admin] Использование: /natcheck <игрок> <тип>"));
        assertTrue(has("[-> console] Эту команду может использовать только игрок!"));
        assertTrue(has("[-> Admin] Игрок не найден!"));
        assertTrue(has("[-> Admin] Вы не можете проверять самого себя!"));
        // Both alias lines reach the check command: the first starts the only check, and the
        // second is refused because Cheater is already under check, so exactly one start line
        // appears.
        assertEquals(1, count("[-> Admin] Проверка игрока Cheater начата!"), "the alias starts the check");
        assertTrue(has("[-> Admin] Этот игрок уже проверяется!"));
    }

    @Test
    void timerStepsTheBarAndDeclinesAtTheLimit() throws Exception {
        // A 40-second limit at 20 ticks per second makes the bar steps easy to trace.
        start("settings:", "  max-check-time: 40");
        run("join Admin op", "join Cheater", "Admin: /natcheck Cheater ds");
        // After 8 s the bar is at 8/40 = 0.20, red and segmented, with 0:08 in the title; at 20 s
        // it is 0.50, pink and solid; at 32 s it is 0.80, green and solid.
        server.tick(20 * 8);
        run("look Cheater");
        server.tick(20 * 12);
        run("look Cheater");
        server.tick(20 * 12);
        run("look Cheater");
        List<String> bars = server.lines().stream().filter(line -> line.startsWith("[look] Cheater boss bar")).toList();
        assertTrue(bars.get(0).endsWith("RED SEGMENTED_20 0.20") && bars.get(0).contains(" - 0:08\""), bars.get(0));
        assertTrue(bars.get(1).endsWith("PINK SOLID 0.50"), bars.get(1));
        assertTrue(bars.get(2).endsWith("GREEN SOLID 0.80"), bars.get(2));
        // Eight more seconds reach the 40-second limit, so the check is declined and the target is
        // kicked.
        server.tick(20 * 8);
        assertTrue(has("[-> Admin] Проверка игрока Cheater не пройдена!"));
        assertTrue(has("[kick] Cheater: Проверка не пройдена. Пожалуйста, следуйте правилам сервера."));
    }

    @Test
    void movesAreCancelledButTurningIsNot() throws Exception {
        start();
        // The first move keeps the player's coordinates and goes through as a pure turn; the
        // second changes x, so it is cancelled with a warning and the player stays put.
        run("join Admin op", "join Cheater", "Admin: /natcheck Cheater ds", "move Cheater 0.5 64 0.5", "move Cheater 3 64 0.5");
        assertTrue(has("[move] Cheater -> world 0.5 64.0 0.5"));
        assertTrue(has("[-> Cheater] Не двигайтесь во время проверки, Cheater!"));
        assertTrue(has("[move] Cheater cancelled, stays at world 0.5 64.0 0.5"));
        // Admin is not under check, so the same move is not touched.
        run("move Admin 3 64 0.5");
        assertTrue(has("[move] Admin -> world 3.0 64.0 0.5"));
    }

    @Test
    void approveDeclineAndQuit() throws Exception {
        startWithDiscord();
        // Three checks run in parallel: A is approved (a second approve is refused because A is no
        // longer under check), B is declined after an anidesk check, and C quits below.
        run("join Admin op", "join A", "join B", "join C", "Admin: /natcheck A ds", "Admin: /natcheck B anidesk",
                "Admin: /natcheck C ds", "Admin: /natsukiapprove A", "Admin: /natsukiapprove A", "Admin: /natsukidecline B");
        // Kept before the quit so C's walk speed and invulnerability can still be read afterwards.
        Player c = server.getPlayer("C");
        run("quit C", "look A", "look Admin");
        assertTrue(c.getWalkSpeed() == 0.2f && !c.isInvulnerable(), "a player who quits a check is not left frozen");
        // All three checks have ended, so the checking admin's boss bar is gone.
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[look] Admin boss bar")));
        assertTrue(has("[-> A] Проверка пройдена, A. Н-не то чтобы я волновалась!"));
        assertTrue(has("[-> Admin] Проверка игрока A одобрена!"));
        assertTrue(has("[-> Admin] Этот игрок не проверяется!"));
        // Approval restores the defaults the look dump shows, walk 0.20 and fly 0.10, and drops
        // invulnerability.
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[look] A at") && line.contains("walk 0.20 fly 0.10 invulnerable false")));
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[look] A boss bar")));
        assertTrue(has("[-> B] Проверка не пройдена, B. Нацуки всё видела, бака!"));
        assertTrue(has("[kick] B: Проверка не пройдена. Пожалуйста, следуйте правилам сервера."));
        assertTrue(has("[-> Admin] Игрок C вышел во время проверки!"));
        assertTrue(server.waitFor("ПРОВЕРКА ПРОЙДЕНА", 5000) && server.waitFor("ЧИТЕР ПОПАЛСЯ", 5000));
        StatsManager.AdminStats stats = ((NatsukiCheatChecker) server.getPlugins().get(0)).getStatsManager().getTopAdmins(1).get(0);
        // Three checks started, one approved (A), one declined (B) and one kick (B); C's quit adds
        // only to the total. The list order follows the getter order.
        assertEquals(List.of(3, 1, 1, 1), List.of(stats.getTotalChecks(), stats.getSuccessfulChecks(),
                stats.getFailedChecks(), stats.getPlayersKicked()));
    }

    @Test
    void statsTopAndRate() throws Exception {
        start();
        run("join Admin op", "join Mod op");
        // Each round joins a new player, checks them and approves them, so Admin ends with 5
        // checks that all succeeded.
        for (int i = 0; i < 5; i++) {
            run("join P" + i, "Admin: /natcheck P" + i + " ds", "Admin: /natsukiapprove P" + i);
        }
        // Mod starts one check on X and never finishes it: 2 admins and 6 checks in total, "top 1"
        // lists only Admin, and "rate" shows Admin at 5/5 = 100.0%.
        run("join X", "Mod: /natcheck X ds", "natsukistats", "natsukistats top 1", "natsukistats rate");
        assertTrue(has("[-> console] Всего администраторов: 2"));
        assertTrue(has("[-> console] Всего проверок: 6"));
        assertTrue(has("[-> console] • Admin: 5 проверок"));
        assertFalse(has("[-> console] • Mod: 1 проверок"), "top 1 shows one admin");
        assertTrue(has("[-> console] • Admin: 100.0% успешности"));
        // Mod, with one check, is below the 5-check minimum for the success-rate list.
        assertFalse(server.lines().stream().anyMatch(line -> line.contains("• Mod:")), "rate needs 5 checks");
    }

    @Test
    void mainCommandHelpReloadAndWebhook() throws Exception {
        startWithDiscord();
        // Runs help, an unknown subcommand, webhook status, a webhook test post, and a reload by
        // the non-operator Bob, which is refused.
        run("natsuki", "natsuki foo", "natsuki webhook status", "natsuki webhook test", "join Bob", "Bob: /natsuki reload");
        assertTrue(has("[-> console] === NatsukiCheatChecker Помощь ==="));
        assertTrue(has("[-> console] Неизвестная подкоманда. Используйте /natsuki help"));
        assertTrue(has("[-> console] Discord webhook настроен и готов к использованию."));
        assertTrue(server.waitFor("[-> console] ✅ Тест вебхука прошел успешно!", 5000));
        assertTrue(has("[-> Bob] У вас нет прав для перезагрузки конфигурации!"));
        // Rewrites the config with the placeholder URL; reload must re-read the file, so the
        // webhook then reports as unset.
        Files.writeString(data().resolve("config.yml"), "discord:\n  webhook-url: YOUR_WEBHOOK_URL_HERE\n");
        run("natsukireload", "natsuki webhook status");
        assertTrue(has("[-> console] Discord webhook не настроен."));
        assertTrue(has("[-> console] Конфигурация успешно перезагружена!"));
        assertTrue(has("[-> console] Discord webhook не настроен или отключен."));
    }

    @Test
    void reportIsSavedAnnouncedAndLimited() throws Exception {
        startWithDiscord();
        // Bob first reports himself and is refused; then he uses the /rep alias with a
        // 120-character reason, which is cut to 100.
        run("join Admin op", "join Bob", "join Eve", "Bob: /report Bob self", "Bob: /rep Eve " + "x".repeat(120));
        assertTrue(has("[-> Bob] Вы не можете пожаловаться на самого себя!"));
        assertTrue(has("[-> Bob] Причина была сокращена до 100 символов."));
        // The reply carries the report id's first 8 lower-case hex characters.
        assertTrue(server.lines().stream().anyMatch(line -> line.matches("\\[-> Bob\\] Репорт #[0-9a-f]{8}")));
        assertTrue(has("[-> Admin] [РЕПОРТ] Bob пожаловался на Eve по причине: " + "x".repeat(100)));
        // The announcement reaches operator Admin but not Eve, the reported non-operator.
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[-> Eve] [РЕПОРТ]")));
        // The saved reason is the cut 100-character text, not the original 120.
        assertEquals("x".repeat(100), YamlConfiguration.loadConfiguration(data().resolve("reports.yml").toFile())
                .getMapList("reports").get(0).get("reason"));
        assertTrue(server.waitFor("**Нарушитель:** Eve", 5000), "the report reaches Discord");
        // A third alias within the cooldown is refused; the match is a prefix because the message
        // continues after the 5-minute text.
        run("Bob: /жалоба Eve again");
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[-> Bob] Вы можете отправлять репорт раз в 5 минут.")));
    }

    @Test
    void reportsAreHandledByTheShownIdAndSurviveARestart() throws Exception {
        start();
        // Two players report Eve; a bare /report by Admin lists the pending ones, each with an
        // accept hint line.
        run("join Admin op", "join Bob", "join Eve", "join Tom", "Bob: /report Eve fly", "Tom: /report Eve speed", "Admin: /report");
        List<String> ids = server.lines().stream().filter(line -> line.startsWith("[-> Admin]    /report accept "))
                .map(line -> line.substring("[-> Admin]    /report accept ".length(), "[-> Admin]    /report accept ".length() + 8)).toList();
        assertEquals(2, ids.size());
        // Accept the first report, then reject it again (already handled), then try a malformed id
        // and a well-formed id that matches no report.
        run("Admin: /report accept " + ids.get(0), "Admin: /report reject " + ids.get(0), "Admin: /report accept bad-id",
                "Admin: /report delete 00000000");
        assertTrue(has("[-> Admin] ✅ Репорт #" + ids.get(0) + " принят!"));
        // Whichever of Bob's and Tom's reports was listed first is the one accepted, so either
        // reporter may be told.
        assertTrue(server.lines().stream().anyMatch(line -> line.matches("\\[-> (Bob|Tom)\\] Ваш репорт на Eve был принят администратором Admin")));
        assertTrue(has("[-> Admin] ❌ Репорт не найден или уже обработан!"));
        assertTrue(has("[-> Admin] ❌ Неверный формат ID репорта!"));
        assertTrue(has("[-> Admin] ❌ Репорт не найден!"));
        // Stopping the server saves the reports; the handled one is read from disk as the
        // reference for the restart.
        server.stop();
        Map<?, ?> handled = savedReport(ids.get(0));

        // A second server over the same root loads reports.yml again: 2 reports, of which 1 is
        // still pending.
        server = new Server(root);
        server.load(Path.of("target/classes"));
        server.enableAll();
        run("join Admin op", "Admin: /report list");
        assertTrue(has("[INFO] [NatsukiCheatChecker] Loaded 2 reports from file."));
        assertTrue(has("[-> Admin] === Ожидающие репорты (1) ==="));
        run("Admin: /report delete " + ids.get(1), "Admin: /report list");
        assertTrue(has("[-> Admin] ✅ Репорт #" + ids.get(1) + " удален!"));
        assertTrue(has("[-> Admin] ✅ Нет ожидающих репортов!"));
        // timestamp and handledAt, read again after the second run, must equal the values saved
        // before the restart.
        assertEquals(List.of(handled.get("timestamp"), handled.get("handledAt")),
                List.of(savedReport(ids.get(0)).get("timestamp"), savedReport(ids.get(0)).get("handledAt")), "times survive a restart");
    }

    /**
     * Finds a saved report whose full reportId starts with the short id; orElseThrow fails the
     * test if none does.
     */
    private Map<?, ?> savedReport(String shortId) {
        return YamlConfiguration.loadConfiguration(data().resolve("reports.yml").toFile()).getMapList("reports").stream()
                .filter(report -> String.valueOf(report.get("reportId")).startsWith(shortId)).findFirst().orElseThrow();
    }

    @Test
    void disableUnfreezesAndSaves() throws Exception {
        start();
        run("join Admin op", "join Cheater", "Admin: /natcheck Cheater ds");
        // Stopping with a check still running must unfreeze the target, remove the bar and save
        // stats.
        server.stop();
        run("look Cheater");
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[look] Cheater at") && line.contains("walk 0.20 fly 0.10 invulnerable false")));
        assertFalse(server.lines().stream().anyMatch(line -> line.startsWith("[look] Cheater boss bar")));
        // stats.yml keys admins by UUID, and the interrupted check still counts once in
        // total_checks.
        assertEquals(1, YamlConfiguration.loadConfiguration(data().resolve("stats.yml").toFile())
                .getInt("admins." + server.getPlayer("Admin").getUniqueId() + ".total_checks"));
    }
}
