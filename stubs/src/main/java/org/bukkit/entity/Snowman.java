// Stand-in for Bukkit's Snowman (Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.Location;

public class Snowman extends Entity {
    public Snowman(Location location) {
        super(location);
    }
}
