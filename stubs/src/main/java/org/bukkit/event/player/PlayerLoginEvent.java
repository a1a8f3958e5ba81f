// Stand-in for Bukkit's PlayerLoginEvent (Paper API is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerLoginEvent extends Event {
    public enum Result {
        /**
         * Bukkit also has KICK_FULL, KICK_BANNED and KICK_WHITELIST; this stub has two.
         */
        ALLOWED, KICK_OTHER
    }

    private final Player player;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
