// Stand-in for Bukkit's PluginCommand (Paper API is not served here): a command from plugin.yml
// with its usage, permission, executor and tab completer (the host maps its aliases).
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private final String usage;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, JavaPlugin plugin, String usage, String permission) {
        super(name);
        this.plugin = plugin;
        this.usage = usage;
        this.permission = permission;
        this.executor = plugin;
        this.tabCompleter = plugin;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
