/*
 * Runs staff-driven player checks: a staff player freezes a target with a command, a one-second
 * timer and a boss bar track the session, and another command approves or declines it, with a kick
 * on decline or timeout. Sessions live in activeChecks keyed by the target's UUID, and every
 * command handler, the move and quit listeners and the timer consult that one map. endCheckSession
 * closes approved, declined and timed-out sessions, while onPlayerQuit drops a session whose
 * target leaves. The same class routes report commands to ReportManager and records check counts
 * through StatsManager. When a webhook URL is set and passes a test, it also mirrors starts,
 * results, reports and enable/disable to Discord. onEnable must run before any command, since the
 * handlers use the managers it creates.
 */
package com.cyvezo.exampleplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

import shadow.io.papermc.paperlib.PaperLib;

/**
 * Serves as both the plugin entry point and its own event listener; onEnable registers this
 * instance for its two event handlers.
 */
public class NatsukiCheatChecker extends JavaPlugin implements Listener {
    /**
     * Open check sessions keyed by target UUID, so a target has at most one session. Entries are
     * added only in startCheckSession and removed by endCheckSession and onPlayerQuit; onDisable
     * clears the map.
     */
    private final Map<UUID, CheckSession> activeChecks = new ConcurrentHashMap<>();
    /**
     * The location each target had when frozen; freezePlayer writes it, unfreezePlayer removes it
     * and onDisable clears the map.
     */
    private final Map<UUID, Location> frozenLocations = new ConcurrentHashMap<>();
    /**
     * Null when no URL is configured or the URL failed its connection test; every send in this
     * class checks for null first.
     */
    private DiscordWebhook discordWebhook;
    /**
     * Created in onEnable; the timer checks it for null through the getter, while
     * startCheckSession, endCheckSession and onPlayerQuit use it directly.
     */
    private BossBarManager bossBarManager;

    /**
     * Saved in onDisable and again before every config reload.
     */
    private StatsManager statsManager;
    /**
     * Receives every report submission, listing and status change made through /report; saved in
     * onDisable.
     */
    private ReportManager reportManager;


    /**
     * Проверяет целостность конфигурационного файла и корректность заданных параметров.
     *
     * <p>Выполняет следующие проверки:</p>
     * <ul>
     *     <li>Максимальное время проверки (30-3600 секунд)</li>
     *     <li>Корректность формата Discord webhook URL</li>
     *     <li>Наличие шаблонов сообщений для одобрения/отклонения</li>
     * </ul>
     *
     * <p>В случае проблем выводит соответствующие предупреждения в консоль.</p>
     */
    private void validateConfiguration() {
        // Falls back to 300 when the key is missing. For example, 20 or 4000 fails the range test
        // below and is replaced by 300.
        int maxCheckTime = getConfig().getInt("settings.max-check-time", 300);
        if (maxCheckTime < 30 || maxCheckTime > 3600) {
            getLogger().warning("Максимальное время проверки должно быть между 30 и 3600 секунд.");
            // Only the in-memory config changes; this method doesn't write the value back to the
            // file.
            getConfig().set("settings.max-check-time", 300);
        }

        // A null, blank or literal YOUR_WEBHOOK_URL_HERE value counts as not configured and skips
        // the format check. The same three-way test guards webhook setup in onEnable and
        // handleReloadCommand.
        String webhookUrl = getConfig().getString("discord.webhook-url");
        if (webhookUrl != null && !webhookUrl.trim().isEmpty() &&
                !webhookUrl.equals("YOUR_WEBHOOK_URL_HERE")) {
            // The format is only warned about, not enforced: a URL that fails this pattern still
            // goes on to DiscordWebhook construction and its connection test. The pattern needs
            // https, the discord.com host, a numeric ID segment and a non-empty token.
            if (!webhookUrl.matches("^https://discord\\.com/api/webhooks/\\d+/.+$")) {
                getLogger().warning("Неверный формат Discord webhook URL.");
                getLogger().warning("Ожидается: https://discord.com/api/webhooks/ID/TOKEN");
            }
        }

        // contains() covers a missing key, and isEmpty() covers a key that is present but empty.
        // In both cases endCheckSession uses its built-in lines, so this only logs.
        if (!getConfig().contains("messages.approve") ||
                getConfig().getStringList("messages.approve").isEmpty()) {
            getLogger().info("Список сообщений одобрения пуст, будут использоваться сообщения по умолчанию.");
        }
        if (!getConfig().contains("messages.deny") ||
                getConfig().getStringList("messages.deny").isEmpty()) {
            getLogger().info("Список сообщений отказа пуст, будут использоваться сообщения по умолчанию.");
        }
    }

    /**
     * Инициализирует плагин при включении сервера.
     *
     * <p>Выполняет следующие операции:</p>
     * <ol>
     *     <li>Создает конфигурационный файл по умолчанию</li>
     *     <li>Регистрирует слушатели событий</li>
     *     <li>Валидирует конфигурацию</li>
     *     <li>Инициализирует менеджеры (BossBar, статистики, репортов)</li>
     *     <li>Настраивает Discord webhook если указан URL</li>
     * </ol>
     *
     * @see #validateConfiguration()
     * @see DiscordWebhook
     * @see BossBarManager
     * @see StatsManager
     * @see ReportManager
     */
    @Override
    public void onEnable() {
        // PaperLib only suggests running Paper when the server is something else; startup
        // continues either way.
        PaperLib.suggestPaper(this);

        // Writes the bundled config only when no file exists, so validation below reads either the
        // user's file or the defaults.
        saveDefaultConfig();

        // Hooks onPlayerMove and onPlayerQuit, which enforce the freeze and clean up after a
        // quitting target.
        getServer().getPluginManager().registerEvents(this, this);

        validateConfiguration();


        // Managers are created after validateConfiguration; command handlers reach them through
        // these fields and the timer reaches them through the getters.
        bossBarManager = new BossBarManager(this);

        statsManager = new StatsManager(this);
        reportManager = new ReportManager(this);


        String webhookUrl = getConfig().getString("discord.webhook-url");
        if (webhookUrl != null && !webhookUrl.trim().isEmpty() &&
                !webhookUrl.equals("YOUR_WEBHOOK_URL_HERE")) {
            try {
                discordWebhook = new DiscordWebhook(this, webhookUrl);
                // The test runs directly on the main thread during startup. A false result or any
                // exception leaves discordWebhook null, which turns off every Discord send in this
                // class.
                if (discordWebhook.testConnection()) {
                    getLogger().info("Discord webhook успешно подключен!");
                    // The enabled status goes out only after a successful test.
                    discordWebhook.sendPluginStatus("ВКЛЮЧЕН");
                } else {
                    getLogger().warning("Не удалось подключиться к Discord вебхуку!");
                    discordWebhook = null;
                }
            } catch (Exception e) {
                getLogger().warning("Ошибка при инициализации Discord webhook: " + e.getMessage());
                discordWebhook = null;
            }
        } else {
            getLogger().info("Discord webhook не настроен.");
        }

        getLogger().info("NatsukiCheatChecker плагин успешно включен!");
    }

    /**
     * Обрабатывает отключение плагина при выключении сервера.
     *
     * <p>Выполняет следующие операции:</p>
     * <ul>
     *     <li>Размораживает всех игроков в активных проверках</li>
     *     <li>Очищает коллекции сессий проверок</li>
     *     <li>Удаляет BossBar для всех игроков</li>
     *     <li>Сохраняет статистику и репорты</li>
     * </ul>
     *
     * @see StatsManager
     * @see ReportManager
     * @see BossBarManager
     */
    @Override
    public void onDisable() {
        // Sent before anything is torn down; skipped when the webhook was never set or failed its
        // test.
        if (discordWebhook != null) {
            discordWebhook.sendPluginStatus("ВЫКЛЮЧЕН");
        }

        // Only online targets can be unfrozen, since Bukkit.getPlayer returns null for anyone
        // offline; targets who quit were already unfrozen in onPlayerQuit.
        for (UUID uuid : activeChecks.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                unfreezePlayer(player);
            }
        }
        // Sessions end here without endCheckSession, so shutdown records no results, sends no
        // result messages and kicks nobody.
        activeChecks.clear();
        frozenLocations.clear();

        // The null checks cover a shutdown before onEnable reached these assignments.
        if (bossBarManager != null) {
            bossBarManager.removeAllBossBars();
        }

        // Stats and reports are written last, after every online target has been unfrozen.
        if (statsManager != null) {
            statsManager.saveStats();
        }

        if (reportManager != null) {
            reportManager.saveReports();
        }

        getLogger().info("NatsukiCheatChecker успешно отключен!");
    }

    /**
     * Обрабатывает все команды плагина, маршрутизируя их к соответствующим обработчикам.
     *
     * <p>Поддерживаемые команды:</p>
     * <ul>
     *     <li>{@code /natcheck}, {@code /natsukicheck}, {@code /monika} – запуск проверки</li>
     *     <li>{@code /natsukiapprove} – одобрение проверки</li>
     *     <li>{@code /natsukidecline} – отклонение проверки</li>
     *     <li>{@code /natsukistats} – статистика</li>
     *     <li>{@code /natsuki} – основная команда</li>
     *     <li>{@code /natsukireload} – перезагрузка конфигурации</li>
     *     <li>{@code /report}, {@code /rep}, {@code /жалоба} – репорты игроков</li>
     * </ul>
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switches on the command's registered name in lower case; the typed label is never read.
        // Returning false for an unmatched name makes Bukkit print that command's usage text.
        String commandName = command.getName().toLowerCase();

        switch (commandName) {
            case "natcheck":
            case "natsukicheck":
            case "monika":
                return handleCheckCommand(sender, args);

            case "natsukiapprove":
                return handleApproveCommand(sender, args);

            case "natsukidecline":
                return handleDeclineCommand(sender, args);

            case "natsukistats":
                return handleStatsCommand(sender, args);

            case "natsuki":
                return handleMainCommand(sender, args);

            case "natsukireload":
                return handleReloadCommand(sender, args);

            case "report":
            case "rep":
            case "жалоба":
                return handleReportCommand(sender, args);

            default:
                return false;
        }
    }

    /**
     * Обрабатывает команду запуска проверки игрока.
     *
     * @param sender отправитель команды (должен быть игроком)
     * @param args аргументы команды: [0] - имя игрока, [1] - тип проверки
     *
     * @see #startCheckSession(Player, Player, String)
     */
    private boolean handleCheckCommand(CommandSender sender, String[] args) {
        // Checks run in this order: permission, argument count, console sender, online target,
        // self-check and existing session. Each failure messages the sender and returns true, so
        // Bukkit adds no usage text.
        if (!sender.hasPermission("natsuki.check")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для использования этой команды!");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Использование: /natcheck <игрок> <тип>");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Эту команду может использовать только игрок!");
            return true;
        }

        // Bukkit.getPlayer looks only at online players, so an offline name can't be checked.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Игрок не найден!");
            return true;
        }

        if (target.equals(sender)) {
            sender.sendMessage(ChatColor.RED + "Вы не можете проверять самого себя!");
            return true;
        }

        // startCheckSession does not look for an existing session itself, so this test is what
        // keeps one session per target.
        if (activeChecks.containsKey(target.getUniqueId())) {
            sender.sendMessage(ChatColor.RED + "Этот игрок уже проверяется!");
            return true;
        }

        // The type is passed on exactly as typed; neither this method nor startCheckSession
        // compares it with the types listed in sendHelp.
        String checkType = args[1];
        startCheckSession((Player) sender, target, checkType);
        return true;
    }

    /**
     * Обрабатывает одобрение проверки игрока.
     *
     * @param sender отправитель команды (требуется право natsuki.approve)
     * @param args аргументы команды: [0] - имя проверяемого игрока
     *
     * @see #endCheckSession(Player, boolean)
     */
    private boolean handleApproveCommand(CommandSender sender, String[] args) {
        // Unlike the check command, approval also works from the console; only an online target
        // with an open session is accepted.
        if (!sender.hasPermission("natsuki.approve")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для одобрения проверки!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Использование: /natsukiapprove <игрок>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Игрок не найден!");
            return true;
        }

        if (!activeChecks.containsKey(target.getUniqueId())) {
            sender.sendMessage(ChatColor.RED + "Этот игрок не проверяется!");
            return true;
        }

        // endCheckSession unfreezes and messages the target and records the pass. This
        // confirmation goes only to the sender, who need not be the staff member who opened the
        // check.
        endCheckSession(target, true);
        sender.sendMessage(ChatColor.GREEN + "Проверка игрока " + target.getName() + " одобрена!");
        return true;
    }

    /**
     * Обрабатывает отклонение проверки игрока.
     *
     * @param sender отправитель команды (требуется право natsuki.decline)
     * @param args аргументы команды: [0] - имя проверяемого игрока
     *
     * @see #endCheckSession(Player, boolean)
     */
    private boolean handleDeclineCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("natsuki.decline")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для отклонения проверки!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Использование: /natsukidecline <игрок>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Игрок не найден!");
            return true;
        }

        if (!activeChecks.containsKey(target.getUniqueId())) {
            sender.sendMessage(ChatColor.RED + "Этот игрок не проверяется!");
            return true;
        }

        // Passing false makes endCheckSession record a failed check, count a kick and then kick
        // the target.
        endCheckSession(target, false);
        sender.sendMessage(ChatColor.RED + "Проверка игрока " + target.getName() + " отклонена!");
        return true;
    }

    /**
     * Обрабатывает команду просмотра статистики проверок.
     *
     * <p>Поддерживаемые подкоманды:</p>
     * <ul>
     *     <li>{@code top [количество]} – топ администраторов по количеству проверок</li>
     *     <li>{@code rate [количество]} – топ по успешности проверок</li>
     * </ul>
     *
     * @param sender отправитель команды (требуется право natsuki.stats)
     * @param args аргументы команды (опционально)
     *
     * @see StatsManager#getTopAdmins(int)
     * @see StatsManager#getTopSuccessRate(int)
     */
    private boolean handleStatsCommand(CommandSender sender, String[] args) {
        // With no subcommand, or an unknown one, the summary branch runs; top and rate take an
        // optional count.
        if (!sender.hasPermission("natsuki.stats")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для просмотра статистики!");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "=== Статистика проверок ===");

        if (args.length > 0 && args[0].equalsIgnoreCase("top")) {
            sender.sendMessage(ChatColor.AQUA + "Топ администраторов по проверкам:");
            // With no second argument, or one that is not a count, the top list shows 5 entries.
            int limit = args.length > 1 && args[1].matches("\\d{1,9}") ? Integer.parseInt(args[1]) : 5;

            // Prints each admin's name and total checks; ordering and trimming to the limit happen
            // inside StatsManager.getTopAdmins.
            statsManager.getTopAdmins(limit).forEach(stats -> {
                sender.sendMessage(ChatColor.WHITE + "• " + stats.getAdminName() + ": " +
                        stats.getTotalChecks() + " проверок");
            });
        } else if (args.length > 0 && args[0].equalsIgnoreCase("rate")) {
            sender.sendMessage(ChatColor.AQUA + "Топ администраторов по успешности:");
            // Same rule as for top. The nine-digit cap keeps parseInt within int range, since
            // 999999999 is below 2147483647, so a longer number falls back to 5 instead of
            // throwing.
            int limit = args.length > 1 && args[1].matches("\\d{1,9}") ? Integer.parseInt(args[1]) : 5;

            // The %.1f format gives one decimal place, so 87.456 prints as 87.5; the decimal
            // separator follows the default locale.
            statsManager.getTopSuccessRate(limit).forEach(stats -> {
                sender.sendMessage(ChatColor.WHITE + "• " + stats.getAdminName() + ": " +
                        String.format("%.1f", stats.getSuccessRate()) + "% успешности");
            });
        } else {
            // The admin count is the map size and the check total sums getTotalChecks over all
            // entries. For example, admins with 3, 7 and 0 checks give 3 admins and 10 checks.
            Map<UUID, StatsManager.AdminStats> allStats = statsManager.getAllStats();
            sender.sendMessage(ChatColor.GREEN + "Всего администраторов: " + allStats.size());
            sender.sendMessage(ChatColor.GREEN + "Всего проверок: " +
                    allStats.values().stream().mapToInt(StatsManager.AdminStats::getTotalChecks).sum());
        }

        return true;
    }

    /**
     * Обрабатывает основную команду плагина и ее подкоманды.
     *
     * <p>Поддерживаемые подкоманды:</p>
     * <ul>
     *     <li>{@code help} – справка</li>
     *     <li>{@code reload} – перезагрузка конфигурации</li>
     *     <li>{@code webhook} – управление Discord webhook</li>
     * </ul>
     *
     * @param sender отправитель команды
     * @param args аргументы команды
     */
    private boolean handleMainCommand(CommandSender sender, String[] args) {
        // The main command checks no permission itself; the reload and webhook paths check their
        // own.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "help":
                sendHelp(sender);
                break;
            case "reload":
                // copyOfRange drops the subcommand word, so the delegate sees only what followed
                // it; for a bare /natsuki reload that is an empty array.
                return handleReloadCommand(sender, Arrays.copyOfRange(args, 1, args.length));
            case "webhook":
                return handleWebhookCommand(sender, Arrays.copyOfRange(args, 1, args.length));
            default:
                sender.sendMessage(ChatColor.RED + "Неизвестная подкоманда. Используйте /natsuki help");
                break;
        }
        return true;
    }

    /**
     * Обрабатывает перезагрузку конфигурации плагина.
     *
     * <p>Выполняет:</p>
     * <ul>
     *     <li>Сохранение текущей статистики</li>
     *     <li>Перезагрузку конфигурационного файла</li>
     *     <li>Валидацию новой конфигурации</li>
     *     <li>Переинициализацию Discord webhook</li>
     * </ul>
     *
     * @param sender отправитель команды (требуется право natsuki.reload)
     * @param args аргументы команды (не используются)
     *
     * @see #validateConfiguration()
     */
    private boolean handleReloadCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("natsuki.reload")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для перезагрузки конфигурации!");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "Перезагрузка конфигурации...");

        // Only stats are saved before the reload; reports are not written here.
        statsManager.saveStats();

        // reloadConfig rereads the file and drops in-memory changes such as the max-check-time
        // correction, which validateConfiguration then reapplies. Running CheckTimerTasks read
        // max-check-time on every run, so a new limit applies to open checks from their next
        // second.
        reloadConfig();

        validateConfiguration();

        String webhookUrl = getConfig().getString("discord.webhook-url");
        if (webhookUrl != null && !webhookUrl.trim().isEmpty() &&
                !webhookUrl.equals("YOUR_WEBHOOK_URL_HERE")) {
            try {
                // A new DiscordWebhook replaces the old one even when the URL is unchanged; unlike
                // onEnable, no plugin status message is sent.
                discordWebhook = new DiscordWebhook(this, webhookUrl);
                if (discordWebhook.testConnection()) {
                    sender.sendMessage(ChatColor.GREEN + "Discord webhook успешно переподключен!");
                    getLogger().info("Discord webhook переподключен с новым URL");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Discord webhook не отвечает, но конфигурация перезагружена.");
                    getLogger().warning("Discord webhook не отвечает после перезагрузки");
                    discordWebhook = null;
                }
            } catch (Exception e) {
                getLogger().warning("Не удалось инициализировать Discord webhook: " + e.getMessage());
                sender.sendMessage(ChatColor.RED + "Ошибка при инициализации Discord webhook!");
                discordWebhook = null;
            }
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Discord webhook не настроен.");
            getLogger().info("Discord webhook не настроен в конфигурации");
            // Clearing the URL in the config turns Discord notifications off at once, because
            // every send checks this field for null.
            discordWebhook = null;
        }

        sender.sendMessage(ChatColor.GREEN + "Конфигурация успешно перезагружена!");
        return true;
    }

    /**
     * Обрабатывает команды управления Discord webhook.
     *
     * <p>Поддерживаемые подкоманды:</p>
     * <ul>
     *     <li>{@code status} – показать состояние webhook</li>
     *     <li>{@code test} – протестировать подключение</li>
     * </ul>
     *
     * @param sender отправитель команды (требуется право natsuki.webhook)
     * @param args аргументы команды
     *
     * @see DiscordWebhook#testConnection()
     */
    private boolean handleWebhookCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("natsuki.webhook")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для управления вебхуком!");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Использование: /natsuki webhook <status|test>");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "status":
                if (discordWebhook == null) {
                    sender.sendMessage(ChatColor.RED + "Discord webhook не настроен или отключен.");
                } else {
                    sender.sendMessage(ChatColor.GREEN + "Discord webhook настроен и готов к использованию.");
                    String url = getConfig().getString("discord.webhook-url", "Не настроен");
                    // Only a yes/no is printed; the URL, which carries the webhook token as its
                    // last path segment, is never shown.
                    sender.sendMessage(ChatColor.GRAY + "URL: " + (url.equals("YOUR_WEBHOOK_URL_HERE") ? "Не настроен" : "Настроен"));
                }
                break;

            case "test":
                if (discordWebhook == null) {
                    sender.sendMessage(ChatColor.RED + "Discord webhook не настроен!");
                    return true;
                }

                sender.sendMessage(ChatColor.YELLOW + "Тестирование вебхука...");

                // The connection test runs on an async task so a network wait doesn't hold up the
                // server tick. The result comes back through runTask, so sendMessage runs on the
                // main thread.
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    boolean success = discordWebhook.testConnection();

                    Bukkit.getScheduler().runTask(this, () -> {
                        if (success) {
                            sender.sendMessage(ChatColor.GREEN + "✅ Тест вебхука прошел успешно!");
                        } else {
                            sender.sendMessage(ChatColor.RED + "❌ Тест вебхука не удался! Проверьте логи.");
                        }
                    });
                });
                break;

            default:
                sender.sendMessage(ChatColor.RED + "Неизвестная подкоманда. Используйте /natsuki webhook <status|test>");
                break;
        }
        return true;
    }

    /**
     * Serves both sides of reports: anyone with natsuki.report can file one, and holders of
     * natsuki.reports can also list and resolve them. No arguments or a lone list shows the
     * pending list to moderators. For moderators, accept, reject or delete, or their Russian
     * forms, act on a report. Anything else is read as a player name followed by a reason. Every
     * path returns true.
     */
    private boolean handleReportCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("natsuki.report")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для создания репортов!");
            return true;
        }

        // The reporter must be a Player, so the console can't file, list or resolve reports here.
        if (!(sender instanceof Player reporter)) {
            sender.sendMessage(ChatColor.RED + "Эту команду может использовать только игрок!");
            return true;
        }

        // With no arguments, moderators get the list and everyone else gets the usage line.
        if (args.length == 0) {
            if (sender.hasPermission("natsuki.reports")) {
                showReportList(sender);
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "Использование: /report <игрок> <причина>");
                return true;
            }
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            if (!sender.hasPermission("natsuki.reports")) {
                sender.sendMessage(ChatColor.RED + "У вас нет прав для просмотра репортов!");
                return true;
            }
            showReportList(sender);
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Использование: /report <игрок> <причина>");
            return true;
        }

        // The action words are recognised only for moderators, so for anyone else /report accept
        // xyz reports an online player named accept. A moderator can't report a player with one of
        // these names, because the action branch returns first.
        if (args.length >= 2 && sender.hasPermission("natsuki.reports")) {
            if (args[0].equalsIgnoreCase("accept") || args[0].equalsIgnoreCase("принять")) {
                return handleReportAction(sender, args, PlayerReport.ReportStatus.ACCEPTED);
            } else if (args[0].equalsIgnoreCase("reject") || args[0].equalsIgnoreCase("отклонить")) {
                return handleReportAction(sender, args, PlayerReport.ReportStatus.REJECTED);
            } else if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("удалить")) {
                return handleReportDelete(sender, args);
            }
        }

        Player reported = Bukkit.getPlayer(args[0]);
        if (reported == null) {
            sender.sendMessage(ChatColor.RED + "Игрок не найден!");
            return true;
        }

        // Everything after the player name becomes the reason, joined with single spaces; for
        // example, /report Steve fly hack gives "fly hack".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // For example, a 130-character reason keeps only its first 100 characters before it is
        // stored and sent.
        if (reason.length() > 100) {
            reason = reason.substring(0, 100);
            sender.sendMessage(ChatColor.YELLOW + "Причина была сокращена до 100 символов.");
        }

        // The Discord notice goes out only when submitReport returns true; this method sends the
        // reporter no message of its own for either result.
        boolean success = reportManager.submitReport(reporter, reported, reason);

        if (success && discordWebhook != null) {
            discordWebhook.sendReport(reporter.getName(), reported.getName(), reason);
        }

        return true;
    }

    /**
     * Shows at most the first 10 pending reports, in the order getPendingReports returns them,
     * below a statistics line from ReportManager. Each report is shown by the first 8 characters
     * of its UUID string, and the accept, reject and delete hints print those same 8 characters
     * for findReportId to resolve.
     */
    private void showReportList(CommandSender sender) {
        List<PlayerReport> pendingReports = reportManager.getPendingReports();

        if (pendingReports.isEmpty()) {
            sender.sendMessage(ChatColor.GREEN + "✅ Нет ожидающих репортов!");
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "=== Ожидающие репорты (" + pendingReports.size() + ") ===");


        sender.sendMessage(ChatColor.GRAY + reportManager.getStatistics());

        // Math.min caps the loop; for example, 15 pending reports print entries 1 to 10 and then a
        // footer giving 10 of 15.
        for (int i = 0; i < Math.min(pendingReports.size(), 10); i++) {
            PlayerReport report = pendingReports.get(i);
            // The first 8 characters of a UUID string are the hex group before its first hyphen.
            String reportId = report.getReportId().toString().substring(0, 8);

            sender.sendMessage(ChatColor.WHITE + "[" + (i + 1) + "] #" + reportId + " " +
                    ChatColor.RED + report.getReporterName() + ChatColor.WHITE + " → " +
                    ChatColor.RED + report.getReportedName());
            sender.sendMessage(ChatColor.GRAY + "   Причина: " + report.getReason());
            sender.sendMessage(ChatColor.GRAY + "   Время: " + report.getFormattedTimestamp());
            sender.sendMessage(ChatColor.YELLOW + "   /report accept " + reportId +
                    " | " + ChatColor.RED + "/report reject " + reportId +
                    " | " + ChatColor.GRAY + "/report delete " + reportId);
        }

        if (pendingReports.size() > 10) {
            sender.sendMessage(ChatColor.GRAY + "Показано 10 из " + pendingReports.size() + " репортов.");
        }
    }

    /**
     * Resolves the typed id through findReportId and asks ReportManager to set the given status,
     * passing the sender's name as the handler. A false result covers both an unknown id and a
     * report already handled, which share one message.
     */
    private boolean handleReportAction(CommandSender sender, String[] args, PlayerReport.ReportStatus status) {
        if (args.length < 2) {
            String action = status == PlayerReport.ReportStatus.ACCEPTED ? "accept" : "reject";
            sender.sendMessage(ChatColor.RED + "Использование: /report " + action + " <ID_репорта>");
            return true;
        }

        try {
            // A malformed id throws IllegalArgumentException, which the catch below turns into a
            // format message.
            UUID reportId = reportManager.findReportId(args[1]);

            boolean success = reportManager.handleReport(reportId, status, sender.getName());

            if (success) {
                String actionText = status == PlayerReport.ReportStatus.ACCEPTED ? "принят" : "отклонен";
                sender.sendMessage(ChatColor.GREEN + "✅ Репорт #" + args[1].substring(0, 8) + " " + actionText + "!");
            } else {
                sender.sendMessage(ChatColor.RED + "❌ Репорт не найден или уже обработан!");
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + "❌ Неверный формат ID репорта!");
        }

        return true;
    }

    /**
     * Uses the same id resolution as handleReportAction but calls deleteReport, which takes no
     * status or handler name; a false result is reported as not found.
     */
    private boolean handleReportDelete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Использование: /report delete <ID_репорта>");
            return true;
        }

        try {
            UUID reportId = reportManager.findReportId(args[1]);
            boolean success = reportManager.deleteReport(reportId);

            if (success) {
                sender.sendMessage(ChatColor.GREEN + "✅ Репорт #" + args[1].substring(0, 8) + " удален!");
            } else {
                sender.sendMessage(ChatColor.RED + "❌ Репорт не найден!");
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + "❌ Неверный формат ID репорта!");
        }

        return true;
    }

    /**
     * Prints the command reference. The moderator report lines appear only to holders of
     * natsuki.reports, while all other lines, staff commands included, are shown to everyone.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "=== NatsukiCheatChecker Помощь ===");
        sender.sendMessage(ChatColor.AQUA + "Основные команды:");
        sender.sendMessage(ChatColor.WHITE + "• /natcheck <игрок> <тип> - Начать проверку");
        sender.sendMessage(ChatColor.GRAY + "  Алиасы: /natsukicheck, /monika");
        sender.sendMessage(ChatColor.WHITE + "• /natsukiapprove <игрок> - Одобрить проверку");
        sender.sendMessage(ChatColor.WHITE + "• /natsukidecline <игрок> - Отклонить проверку");
        sender.sendMessage(ChatColor.WHITE + "• /natsukistats [top|rate] - Статистика");

        sender.sendMessage(ChatColor.AQUA + "Репорты:");
        sender.sendMessage(ChatColor.WHITE + "• /report <игрок> <причина> - Пожаловаться на игрока");
        sender.sendMessage(ChatColor.GRAY + "  Алиасы: /rep, /жалоба");
        if (sender.hasPermission("natsuki.reports")) {
            sender.sendMessage(ChatColor.WHITE + "• /report list - Список репортов");
            sender.sendMessage(ChatColor.WHITE + "• /report accept <ID> - Принять репорт");
            sender.sendMessage(ChatColor.WHITE + "• /report reject <ID> - Отклонить репорт");
            sender.sendMessage(ChatColor.WHITE + "• /report delete <ID> - Удалить репорт");
        }

        sender.sendMessage(ChatColor.AQUA + "Управление:");
        sender.sendMessage(ChatColor.WHITE + "• /natsuki help - Показать эту помощь");
        sender.sendMessage(ChatColor.WHITE + "• /natsuki reload - Перезагрузить конфиг");
        sender.sendMessage(ChatColor.WHITE + "• /natsuki webhook status - Статус вебхука");
        sender.sendMessage(ChatColor.WHITE + "• /natsuki webhook test - Тестировать вебхук");

        // Names ds and anidesk as check types, while handleCheckCommand takes any text as the
        // type.
        sender.sendMessage(ChatColor.GRAY + "Типы проверок: ds, anidesk");
    }

    /**
     * Opens a check: it freezes the target, stores the session, starts the timer and boss bar,
     * messages both players, records the start and notifies Discord. The caller must already have
     * ruled out an open session for the target, as handleCheckCommand does.
     */
    private void startCheckSession(Player admin, Player target, String checkType) {
        freezePlayer(target);

        CheckSession session = new CheckSession(admin, target, checkType);
        // The session is stored before the timer is built, because the CheckTimerTask constructor
        // looks it up by UUID and attaches itself; setTask on the next line attaches the same task
        // again.
        activeChecks.put(target.getUniqueId(), session);

        CheckTimerTask timerTask = new CheckTimerTask(target, admin);
        session.setTask(timerTask);
        // The first run comes after 20 ticks and then every 20 ticks, about once a second at the
        // normal 20 ticks per second, so the first run reports 1 elapsed second.
        timerTask.runTaskTimer(this, 20L, 20L);

        bossBarManager.createCheckBossBar(target, admin, checkType);

        // Each configured line has %player%, %admin% and %type% replaced and & colour codes
        // translated; with no lines configured, a single built-in red line is sent instead.
        List<String> checkStartMessages = getConfig().getStringList("messages.check-start");
        if (!checkStartMessages.isEmpty()) {
            for (String msg : checkStartMessages) {
                msg = replacePlaceholders(msg, target.getName(), admin.getName(), checkType);
                target.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            }
        } else {
            target.sendMessage(ChatColor.RED + "Вы были заморожены для проверки " + checkType + "!");
        }

        admin.sendMessage(ChatColor.GREEN + "Проверка игрока " + target.getName() + " начата!");

        // The start is counted before the Discord call, so a failed notification doesn't affect
        // stats.
        statsManager.recordCheckStart(admin);

        // Webhook exceptions are caught and logged, so the check stays open even when Discord
        // fails.
        if (discordWebhook != null) {
            try {
                discordWebhook.sendCheckStart(admin.getName(), target.getName(), checkType);
            } catch (Exception e) {
                getLogger().warning("Не удалось отправить уведомление в Discord: " + e.getMessage());
            }
        }
    }

    /**
     * Ends a session as passed or failed and is the shared exit for approve, decline and timeout;
     * CheckTimerTask calls it when time runs out. Removing the entry first means a second call for
     * the same target, such as a decline in the same second the timer expires, returns at once, so
     * stats and the kick happen once per session.
     */
    public void endCheckSession(Player target, boolean approved) {
        CheckSession session = activeChecks.remove(target.getUniqueId());
        if (session == null) {
            return;
        }

        // Cancelling the timer stops further boss bar updates and a later timeout.
        if (session.getTask() != null) {
            session.getTask().cancel();
        }

        unfreezePlayer(target);

        bossBarManager.removeBossBar(target);

        // The configured approve or deny list supplies the target's message; when it is empty, a
        // built-in line is used, so the list below always has at least one element.
        List<String> messages = approved ?
                getConfig().getStringList("messages.approve") :
                getConfig().getStringList("messages.deny");

        if (messages.isEmpty()) {
            messages = approved ?
                    List.of("Проверка пройдена успешно. Спасибо за сотрудничество!") :
                    List.of("Проверка не пройдена. Пожалуйста, следуйте правилам сервера.");
        }

        // One message is picked at random; for example, three lines give nextInt(3), an index of
        // 0, 1 or 2.
        String message = messages.get(new Random().nextInt(messages.size()));
        message = replacePlaceholders(message, target.getName(), session.getAdmin().getName(), session.getCheckType());

        // The green or red code goes in front before translation, so colour codes inside the
        // configured message still apply after it.
        String color = approved ? "&a" : "&c";
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', color + message));

        String adminMessage = (approved ? "&a" : "&c") +
                "Проверка игрока " + target.getName() +
                (approved ? " пройдена!" : " не пройдена!");
        session.getAdmin().sendMessage(ChatColor.translateAlternateColorCodes('&', adminMessage));

        // Milliseconds since the CheckSession was created. The Discord calls below compute the
        // span again and send whole seconds, so 125400 ms becomes 125.
        long checkTime = System.currentTimeMillis() - session.getStartTime();
        statsManager.recordCheckEnd(session.getAdmin(), approved, checkTime);

        // A failed check also counts as a kick for the admin, matching the kick at the end.
        if (!approved) {
            statsManager.recordPlayerKick(session.getAdmin());
        }

        if (discordWebhook != null) {
            try {
                if (approved) {
                    discordWebhook.sendCheckApprove(
                            session.getAdmin().getName(),
                            target.getName(),
                            session.getCheckType(),
                            (int)(System.currentTimeMillis() - session.getStartTime()) / 1000
                    );
                } else {
                    discordWebhook.sendCheckDecline(
                            session.getAdmin().getName(),
                            target.getName(),
                            session.getCheckType(),
                            (int)(System.currentTimeMillis() - session.getStartTime()) / 1000
                    );
                }
            } catch (Exception e) {
                getLogger().warning("Не удалось отправить уведомление в Discord: " + e.getMessage());
            }
        }

        // The kick comes last, so the target first receives the result message and all records are
        // written.
        if (!approved) {
            target.kickPlayer(ChatColor.RED + "Проверка не пройдена. Пожалуйста, следуйте правилам сервера.");
        }
    }

    /**
     * Zeroes walk and fly speed and makes the player invulnerable. onPlayerMove cancels any
     * position change, including ones speed alone doesn't stop, such as falling.
     */
    private void freezePlayer(Player player) {
        frozenLocations.put(player.getUniqueId(), player.getLocation());
        player.setWalkSpeed(0);
        player.setFlySpeed(0);
        player.setInvulnerable(true);
    }

    private void unfreezePlayer(Player player) {
        // Restores fixed values, 0.2 walk and 0.1 fly, which are the Bukkit defaults; speeds the
        // player had before the freeze are not stored, so those are not restored.
        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
        player.setInvulnerable(false);
        frozenLocations.remove(player.getUniqueId());
    }

    /**
     * These getters expose the managers created in onEnable; they return null before it runs.
     */
    public StatsManager getStatsManager() {
        return statsManager;
    }

    public BossBarManager getBossBarManager() {
        return bossBarManager;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    /**
     * Replaces every %player%, %admin% and %type% with the given value, or with an empty string
     * when that value is null; a null message becomes an empty string. For example, "Stay still,
     * %player% (%admin%)" for Steve with a null admin gives "Stay still, Steve ()".
     */
    private String replacePlaceholders(String message, String playerName, String adminName, String checkType) {
        if (message == null) return "";
        return message
                .replace("%player%", playerName != null ? playerName : "")
                .replace("%admin%", adminName != null ? adminName : "")
                .replace("%type%", checkType != null ? checkType : "");
    }


    /**
     * Перехватывает движения игрока во время активной проверки для предотвращения побега.
     *
     * <p>При движении проверяемого игрока:</p>
     * <ul>
     *     <li>Отменяет событие перемещения</li>
     *     <li>Отправляет случайное сообщение-предупреждение из конфигурации</li>
     * </ul>
     *
     * @param event событие перемещения игрока
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only players with an open session are affected; every other move event passes through.
        if (activeChecks.containsKey(event.getPlayer().getUniqueId())) {
            // Only x, y and z are compared, so turning the head, which changes just yaw and pitch,
            // is allowed and triggers no warning.
            if (event.getFrom().getX() != event.getTo().getX() ||
                    event.getFrom().getY() != event.getTo().getY() ||
                    event.getFrom().getZ() != event.getTo().getZ()) {
                event.setCancelled(true);

                // The config is read and a warning sent on every cancelled move, so a target
                // holding a movement key gets one message per blocked event.
                List<String> freezeMessages = getConfig().getStringList("messages.freeze-warning");
                if (freezeMessages.isEmpty()) {
                    freezeMessages = List.of("Пожалуйста, не двигайтесь во время проверки.");
                }
                String randomFreezeMsg = freezeMessages.get(new Random().nextInt(freezeMessages.size()));
                // Admin and type are passed as null, so %admin% and %type% become empty in these
                // warnings.
                randomFreezeMsg = replacePlaceholders(randomFreezeMsg, event.getPlayer().getName(), null, null);
                // Unlike the check-start and result messages, & codes are not translated here; the
                // whole line is red.
                event.getPlayer().sendMessage(ChatColor.RED + randomFreezeMsg);
            }
        }
    }

    /**
     * Обрабатывает выход игрока во время активной проверки.
     *
     * <p>При выходе проверяемого игрока:</p>
     * <ul>
     *     <li>Отменяет таймер проверки</li>
     *     <li>Удаляет игрока из активных проверок</li>
     *     <li>Отправляет уведомление администратору</li>
     * </ul>
     *
     * @param event событие выхода игрока с сервера
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Ends the session without endCheckSession, so no result goes to stats or Discord and
        // there is no kick; only the admin is told that the target left.
        UUID uuid = event.getPlayer().getUniqueId();
        if (activeChecks.containsKey(uuid)) {
            CheckSession session = activeChecks.get(uuid);
            if (session.getTask() != null) {
                session.getTask().cancel();
            }
            activeChecks.remove(uuid);
            // The freeze and boss bar go with the session, so the player does not come back frozen
            // and invulnerable.
            unfreezePlayer(event.getPlayer());
            bossBarManager.removeBossBar(event.getPlayer());
            session.getAdmin().sendMessage(ChatColor.RED + "Игрок " +
                    event.getPlayer().getName() +
                    " вышел во время проверки!");
        }
    }

    /**
     * Holds one open check; admin is the Player object that started it, and endCheckSession
     * messages that object and credits it in stats.
     */
    private class CheckSession {
        private final Player admin;
        private final Player target;
        private final String checkType;
        /**
         * Epoch milliseconds at construction; endCheckSession subtracts it from the current time
         * to get the check duration.
         */
        private final long startTime;
        /**
         * Set during startCheckSession right after construction; it is null only before then,
         * which is why callers test it before cancel.
         */
        private BukkitRunnable task;

        public CheckSession(Player admin, Player target, String checkType) {
            this.admin = admin;
            this.target = target;
            this.checkType = checkType;
            this.startTime = System.currentTimeMillis();
        }

        public Player getAdmin() { return admin; }
        public Player getTarget() { return target; }
        public String getCheckType() { return checkType; }
        public long getStartTime() { return startTime; }
        public BukkitRunnable getTask() { return task; }
        public void setTask(BukkitRunnable task) { this.task = task; }
    }

    /**
     * Repeating task for one session: each run counts a second, updates the target's boss bar and
     * fails the check once the limit is reached.
     */
    private class CheckTimerTask extends BukkitRunnable {
        private final Player target;
        private final Player admin;
        /**
         * Counts runs rather than wall-clock time, so a lagging server stretches each counted
         * second.
         */
        private int seconds = 0;

        public CheckTimerTask(Player target, Player admin) {
            this.target = target;
            this.admin = admin;

            // This lookup finds the session only because startCheckSession stores it before
            // building this task.
            CheckSession session = activeChecks.get(target.getUniqueId());
            if (session != null) {
                session.setTask(this);
            }
        }

        @Override
        public void run() {
            seconds++;

            // Read on every run, so a reload that changes the limit affects running checks. With
            // 300, the run on which seconds reaches 300 ends the check as failed.
            int maxTime = getConfig().getInt("settings.max-check-time", 300);

            if (getBossBarManager() != null) {
                getBossBarManager().updateBossBar(target, seconds, maxTime);
            }

            // endCheckSession cancels this task, so it doesn't run again after the timeout.
            if (seconds >= maxTime) {
                endCheckSession(target, false);
            }
        }
    }
}
