// Stand-in for Bukkit's Event (Paper API is not served here).
package org.bukkit.event;

public abstract class Event {
}
