// Stand-in for Bukkit's Location (Paper API is not served here): a world and coordinates.
package org.bukkit;

public class Location implements Cloneable {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** As in Bukkit, this changes the location itself and returns it. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public double distanceSquared(Location other) {
        if (other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between worlds");
        }
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        // Bukkit's Location prints a Location{world=...,x=...} form; this one prints the world
        // name and coordinates to one decimal.
        return String.format(java.util.Locale.ROOT, "%s %.1f %.1f %.1f", world == null ? "?" : world.getName(), x, y, z);
    }
}
