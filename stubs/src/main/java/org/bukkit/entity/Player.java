// Stand-in for Bukkit's Player (Paper API is not served here): plain state (health, speeds,
// effects, inventory, names) and every change printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20.0;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private boolean invulnerable;
    private Component playerListName;
    private Component displayName;

    public Player(Server server, String name, boolean op, Location location) {
        super(location);
        this.server = server;
        this.name = name;
        this.op = op;
        setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[-> " + name + "] " + ChatColor.stripColor(message));
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Only prints the texts; the fade-in, stay and fade-out times are ignored, unlike Bukkit,
        // which shows the title for those tick counts.
        server.print("[title -> " + name + "] " + ChatColor.stripColor(title) + " | " + ChatColor.stripColor(subtitle));
    }

    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        server.print("[sound -> " + name + "] " + sound);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        server.print("[effect] " + name + " " + effect);
        return true;
    }

    public Map<PotionEffectType, PotionEffect> getEffects() {
        return effects;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // No range check here; Bukkit throws IllegalArgumentException for health below 0 or above
        // the maximum health.
        this.health = health;
        if (health <= 0) {
            server.print("[death] " + name + " died");
        }
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        // Bukkit rejects speeds outside -1 to 1 with IllegalArgumentException; this stub stores
        // any value, as does setFlySpeed.
        this.walkSpeed = walkSpeed;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    public void setFlySpeed(float flySpeed) {
        this.flySpeed = flySpeed;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void kickPlayer(String message) {
        server.print("[kick] " + name + ": " + ChatColor.stripColor(message));
        server.quit(this);
    }

    public void playerListName(Component name) {
        this.playerListName = name;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    /** The plain text of the list and display names, for "look". */
    public String names() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        return "list name " + (playerListName == null ? name : plain.serialize(playerListName))
                + ", display name " + (displayName == null ? name : plain.serialize(displayName));
    }
}
