// Stand-in for Bukkit's Snowball (Paper API is not served here): who threw it and the item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Snowball extends Entity {
    private final Object shooter;
    private final ItemStack item;

    public Snowball(Location location, Object shooter, ItemStack item) {
        super(location);
        this.shooter = shooter;
        this.item = item;
    }

    /** The thrower (a player or another entity), as Bukkit's ProjectileSource. */
    public Object getShooter() {
        return shooter;
    }

    public ItemStack getItem() {
        return item;
    }
}
