// Stand-in for Bukkit's BarStyle (Paper API is not served here).
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_20
}
