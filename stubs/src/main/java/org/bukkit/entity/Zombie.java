// Stand-in for Bukkit's Zombie (Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Entity {
    public Zombie(Location location) {
        super(location);
    }
}
