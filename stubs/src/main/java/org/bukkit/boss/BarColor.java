// Stand-in for Bukkit's BarColor (Paper API is not served here).
package org.bukkit.boss;

public enum BarColor {
    PINK, RED, GREEN, YELLOW
}
