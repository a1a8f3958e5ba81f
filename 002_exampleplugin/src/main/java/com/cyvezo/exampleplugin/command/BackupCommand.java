/*
 * Implements the /backup admin command. The first argument is matched case-insensitively and
 * dispatched to a handler, and each handler checks access before calling BackupManager. Backup
 * runs and restores are asynchronous: the handler returns at once, and the result message reaches
 * the sender when the returned stage completes. Tab completion offers subcommands, live backup
 * ids, restore scopes and the confirm keyword by argument position. Because reload re-registers a
 * new executor, each instance stays bound to the manager it was created with.
 */
package com.cyvezo.exampleplugin.command;

import com.cyvezo.exampleplugin.ExamplePlugin;
import com.cyvezo.exampleplugin.model.BackupMetadata;
import com.cyvezo.exampleplugin.model.BackupReason;
import com.cyvezo.exampleplugin.model.RestoreScope;
import com.cyvezo.exampleplugin.service.BackupManager;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Admin command surface for backup actions.
 */
public class BackupCommand implements CommandExecutor, TabCompleter {
    /**
     * Used on createdAt after it is converted to the server's default time zone, so listed times
     * follow the host clock.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ExamplePlugin plugin;
    private final BackupManager backupManager;

    /**
     * Creates a command handler wired to the plugin and backup manager.
     *
     * @param plugin active plugin instance
     * @param backupManager active backup manager
     */
    public BackupCommand(ExamplePlugin plugin, BackupManager backupManager) {
        this.plugin = plugin;
        this.backupManager = backupManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even on bad input stops Bukkit from also printing the plugin.yml usage
        // text.
        if (args.length == 0) {
            sender.sendMessage("/backup <now|list|delete|restore|reload>");
            return true;
        }

        // Lowercasing with Locale.ROOT makes "NOW" match "now" regardless of the server locale.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "now" -> runNow(sender);
            case "list" -> listBackups(sender);
            case "delete" -> deleteBackup(sender, args);
            case "restore" -> restoreBackup(sender, args);
            case "reload" -> reload(sender);
            default -> {
                sender.sendMessage("Unknown subcommand.");
                yield true;
            }
        };
    }

    private boolean runNow(CommandSender sender) {
        if (!hasAccess(sender, "backup.run")) {
            sender.sendMessage("You do not have permission.");
            return true;
        }
        sender.sendMessage("Starting backup...");
        // The status and message are sent later from the completion callback, not before this
        // method returns.
        backupManager.runBackup(BackupReason.MANUAL).thenAccept(result -> sender.sendMessage(result.status().name() + ": " + result.message()));
        return true;
    }

    private boolean listBackups(CommandSender sender) {
        if (!hasAccess(sender, "backup.list")) {
            sender.sendMessage("You do not have permission.");
            return true;
        }
        List<BackupMetadata> backups = backupManager.listBackups();
        if (backups.isEmpty()) {
            sender.sendMessage("No backups found.");
            return true;
        }
        sender.sendMessage("Backups:");
        for (BackupMetadata backup : backups) {
            String created = FORMATTER.format(backup.createdAt().atZone(ZoneId.systemDefault()));
            // Produces lines such as "- <id> [2024-01-02 03:04:05] zip 1048576 bytes (full)".
            sender.sendMessage("- " + backup.id() + " [" + created + "] " + backup.format() + " " + backup.compressedBytes() + " bytes" + (backup.incremental() ? " (incremental)" : " (full)"));
        }
        return true;
    }

    private boolean deleteBackup(CommandSender sender, String[] args) {
        if (!hasAccess(sender, "backup.admin")) {
            sender.sendMessage("You do not have permission.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /backup delete <id>");
            return true;
        }
        // A false result from the manager is reported to the sender as an unknown id.
        boolean deleted = backupManager.deleteBackup(args[1]);
        sender.sendMessage(deleted ? "Deleted backup " + args[1] : "Backup not found: " + args[1]);
        return true;
    }

    private boolean restoreBackup(CommandSender sender, String[] args) {
        if (!hasAccess(sender, "backup.restore")) {
            sender.sendMessage("You do not have permission.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /backup restore <id> [all|worlds|plugins|config] [confirm]");
            return true;
        }

        String id = args[1];
        // Scope defaults to ALL when omitted, and the text is parsed by RestoreScope.fromArgument.
        RestoreScope scope = args.length >= 3 ? RestoreScope.fromArgument(args[2]) : RestoreScope.ALL;
        // Confirmation counts only as the fourth argument. "/backup restore id confirm" passes
        // "confirm" as the scope and false here.
        boolean confirm = args.length >= 4 && "confirm".equalsIgnoreCase(args[3]);

        backupManager.restoreBackup(id, scope, confirm).thenAccept(result -> sender.sendMessage(result.message()));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!hasAccess(sender, "backup.admin")) {
            sender.sendMessage("You do not have permission.");
            return true;
        }
        // reloadPlugin registers a new executor, so later commands go to a new instance. If reload
        // throws, the success message is never sent.
        plugin.reloadPlugin();
        sender.sendMessage("BetterBackups config reloaded.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("now", "list", "delete", "restore", "reload"), args[0]);
        }
        if (args.length == 2 && ("delete".equalsIgnoreCase(args[0]) || "restore".equalsIgnoreCase(args[0]))) {
            // Backup ids are fetched from the manager on every completion request rather than
            // cached.
            return filter(backupManager.listBackups().stream().map(BackupMetadata::id).toList(), args[1]);
        }
        if (args.length == 3 && "restore".equalsIgnoreCase(args[0])) {
            return filter(List.of("all", "worlds", "plugins", "config"), args[2]);
        }
        if (args.length == 4 && "restore".equalsIgnoreCase(args[0])) {
            return filter(List.of("confirm"), args[3]);
        }
        return List.of();
    }

    /**
     * Prefix matching is case-insensitive, an empty prefix keeps every value, and the result is a
     * mutable ArrayList.
     */
    private List<String> filter(List<String> values, String prefix) {
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private boolean hasAccess(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        // Op status grants access only when commands.allowOpsForAllCommands is enabled; the
        // permission node alone always suffices.
        return plugin.getConfigModel().commands().allowOpsForAllCommands() && sender.isOp();
    }
}
