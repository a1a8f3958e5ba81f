// Stand-in for Bukkit's World (Paper API is not served here): entities and blocks kept as plain
// state, every change printed.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location.clone());
            entities.add(entity);
            server.print("[spawn] " + entity.getType() + " at " + location);
            return entity;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), ex);
        }
    }

    /**
     * This only prints a line, while Bukkit spawns a lightning entity and returns it; nothing is
     * added to getEntities here.
     */
    public void strikeLightning(Location location) {
        server.print("[lightning] at " + location);
    }

    public Block getBlockAt(Location location) {
        return new Block(server, location.clone());
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[sound] " + sound + " at " + location);
    }

    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        playSound(location, sound, volume, pitch);
    }

    /**
     * This only prints a line, while Bukkit spawns an item entity and returns it; nothing is added
     * to getEntities here.
     */
    public void dropItem(Location location, ItemStack item) {
        server.print("[drop] " + item + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        server.print("[particle] " + particle + " x" + count + " at " + location);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        server.print("[particle] " + particle + " x" + count + " at " + location + " (" + data + ")");
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location, count);
    }

    /** Entities and online players in this world within the box of the given half-sizes. */
    public List<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(server.getOnlinePlayers());
        List<Entity> near = new ArrayList<>();
        for (Entity entity : all) {
            Location at = entity.getLocation();
            if (at.getWorld() == this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(entity);
            }
        }
        return near;
    }
}
