// Stand-in for Bukkit's BossBar (Paper API is not served here): plain state, shown by "look".
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        this.color = color;
    }

    public void setStyle(BarStyle style) {
        this.style = style;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * This only records the player, while Bukkit also shows the bar on that player's screen.
     */
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void removeAll() {
        players.clear();
    }

    public List<Player> getPlayers() {
        return players;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "\"%s\" %s %s %.2f%s", title, color, style, progress,
                visible ? "" : " hidden");
    }
}
