// Stand-in for Bukkit's Entity (Paper API is not served here): location, custom name and
// scoreboard tags as plain state.
package org.bukkit.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private UUID uniqueId = UUID.randomUUID();
    private Location location;
    private String customName;

    public Entity(Location location) {
        this.location = location;
    }

    protected void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /** The entity type's name in lower case, e.g. "zombie". */
    public String getType() {
        // Lower-case class name as a String; Bukkit returns an EntityType constant.
        return getClass().getSimpleName().toLowerCase();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public boolean teleport(Location target) {
        Bukkit.getServer().print("[teleport] " + getName() + " -> " + target);
        setLocation(target);
        // Always true; Bukkit's teleport returns false if it fails, as on a cancelled event.
        return true;
    }

    public String getName() {
        return customName != null ? customName : getType();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }
}
