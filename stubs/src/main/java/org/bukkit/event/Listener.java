// Stand-in for Bukkit's Listener (Paper API is not served here).
package org.bukkit.event;

public interface Listener {
}
