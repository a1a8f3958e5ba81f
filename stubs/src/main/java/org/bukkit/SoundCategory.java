// Stand-in for Bukkit's SoundCategory (Paper API is not served here).
package org.bukkit;

public enum SoundCategory {
    PLAYERS
}
