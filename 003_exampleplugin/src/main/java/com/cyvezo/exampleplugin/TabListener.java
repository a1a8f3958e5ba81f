/*
 * Keeps each player's tab-list name and display name showing an op-dependent symbol before the
 * name. The names are set when a player joins and refreshed for all online players on a repeating
 * timer, so a change in op status shows up within a few seconds.
 */
package com.cyvezo.exampleplugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles custom Tab list display logic.
 */
public class TabListener implements Listener {

    /**
     * The timer starts 100 ticks after construction and repeats every 100 ticks, about 5 seconds
     * at 20 ticks per second. The plugin must already be enabled when this is built, because the
     * scheduler refuses tasks from a disabled plugin. Each new instance adds another timer.
     */
    public TabListener() {
        // Refresh every online player's prefix every 100 ticks
        Bukkit.getScheduler().runTaskTimer(ExamplePlugin.getPlugin(ExamplePlugin.class), () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                updateTabPrefix(p);
            }
        }, 100L, 100L);
    }

    /**
     * At MONITOR priority this runs last, so a new player gets the prefix at once instead of
     * waiting for the next timer run.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        updateTabPrefix(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
    }

    /**
     * Unlike ChatUtil.buildPrefix, this has no " | " separator. It sets the display name too, so
     * anything that shows the display name shows this prefix.
     */
    private void updateTabPrefix(Player player) {
        boolean isOp = player.isOp();

        String symbol = isOp ? "\u2694" : "\u26CF";
        NamedTextColor color = isOp ? NamedTextColor.RED : NamedTextColor.BLUE;

        Component prefix = Component.text(symbol + " ", color);
        Component name = Component.text(player.getName(), NamedTextColor.WHITE);

        Component full = prefix.append(name);

        player.playerListName(full);
        player.displayName(full);
    }
}
