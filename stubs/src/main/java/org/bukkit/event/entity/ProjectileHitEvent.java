// Stand-in for Bukkit's ProjectileHitEvent (Paper API is not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.Snowball;
import org.bukkit.event.Event;

public class ProjectileHitEvent extends Event {
    private final Snowball projectile;

    public ProjectileHitEvent(Snowball projectile) {
        this.projectile = projectile;
    }

    /** The projectile (Bukkit's Projectile; snowballs are the only ones thrown here). */
    public Snowball getEntity() {
        return projectile;
    }
}
