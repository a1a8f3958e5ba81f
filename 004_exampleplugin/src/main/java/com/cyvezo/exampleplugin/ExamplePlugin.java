/*
 * Runs a chaos game mechanic on a Minecraft server. Once enabled, a repeating scheduler task rolls
 * for a random event every three seconds and hands off to triggerRandomEvent. That method picks
 * one online player and one of twelve event methods. Each event method changes that player or
 * other online players through the Bukkit API. All random choices come from one shared Random
 * field.
 */
package com.cyvezo.exampleplugin;

import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class ExamplePlugin extends JavaPlugin {

    /**
     * One generator serves both the timer's roll and every event choice, so every random draw in
     * the plugin comes from it.
     */
    private final Random random = new Random();

    @Override
    public void onEnable() {
        // Plugin startup logic
        getLogger().info("CorruptionCraft has been enabled!");

        // Schedule the recurring task to trigger an event every 60 ticks (3 seconds)
        new BukkitRunnable() {
            // The timer starts with no delay and repeats every 60 ticks, so the 1-in-6 roll gives
            // on average one event every 18 seconds.
            @Override
            public void run() {
                // Randomly pick between 0-5, and only trigger if it's 5 (one-in-six chance)
                if (random.nextInt(6) == 5) {
                    triggerRandomEvent();
                }
            }
        }.runTaskTimer(this, 0L, 60L);  // 20 ticks = 1 second, so 60 ticks = 3 seconds
    }

    private void triggerRandomEvent() {
        // The collection of online players is treated as a list so that an index can pick one
        // player at random.
        List<Player> players = (List<Player>) Bukkit.getOnlinePlayers();
        if (players.isEmpty()) {
            return;  // If no players are online, exit the method
        }

        // The value falls in 0 to 11, and each number maps to one case with a 1-in-12 chance. For
        // example, 4 strikes lightning at the target.
        int event = random.nextInt(12);
        // The target is drawn before the switch even when the chosen case picks its own players
        // from the online list.
        Player target = players.get(random.nextInt(players.size()));
        switch (event) {
            case 0:
                applyRandomEffect(target);
                break;
            case 1:
                killRandomPlayer(players);
                break;
            case 2:
                giveRandomItems(target);
                break;
            case 3:
                spawnRandomZombies(target);
                break;
            case 4:
                strikeLightning(target);
                break;
            case 5:
                swapRandomInventories();
                break;
            case 6:
                fillTNTAndLight(target);
                break;
            case 7:
                teleportRandomPlayer();
                break;
            case 8:
                clearRandomInventory();
                break;
            case 9:
                playCreeperSound(target);
                break;
            case 10:
                dropPlayerHolding(target);
                break;
            case 11:
                applyCurseOfBinding(target);
                break;
            default:
                break;
        }
    }

    private void applyRandomEffect(Player player) {
        PotionEffectType[] effects = {
                PotionEffectType.LEVITATION,
                PotionEffectType.SPEED,
                PotionEffectType.INVISIBILITY,
                PotionEffectType.POISON,
                PotionEffectType.REGENERATION,
                PotionEffectType.STRENGTH,
                PotionEffectType.RESISTANCE,
                PotionEffectType.BLINDNESS
        };
        // Each of the eight effect types has a 1-in-8 chance.
        PotionEffectType effect = effects[random.nextInt(effects.length)];
        // A duration of 2400 ticks at 20 ticks per second lasts 120 seconds, and an amplifier of 1
        // means level II.
        player.addPotionEffect(new PotionEffect(effect, 2400, 1));  // 2 minutes duration
    }

    private void killRandomPlayer(List<Player> players) {
        // This victim is drawn again from the list, apart from the target chosen in
        // triggerRandomEvent.
        Player unlucky = players.get(random.nextInt(players.size()));
        unlucky.setHealth(0);
    }

    private void giveRandomItems(Player player) {
        Material[] materials = Material.values();
        Material randomMaterial;
        // The loop redraws until isItem passes, so only materials that can exist as an item stack
        // are given.
        do {
            randomMaterial = materials[random.nextInt(materials.length)];
        } while (!randomMaterial.isItem());
        player.getInventory().addItem(new ItemStack(randomMaterial, 100));  // 100 stack of the item
    }

    private void spawnRandomZombies(Player player) {
        // The added 1 makes the count range from 1 to 100 instead of 0 to 99.
        int zombieCount = 1 + random.nextInt(100);
        for (int i = 0; i < zombieCount; i++) {
            player.getWorld().spawn(player.getLocation(), Zombie.class);
        }
    }

    private void strikeLightning(Player player) {
        player.getWorld().strikeLightning(player.getLocation());
    }

    private void swapRandomInventories() {
        List<Player> players = (List<Player>) Bukkit.getOnlinePlayers();
        if (players.size() < 2) return;  // Ensure there are at least two players to swap inventories

        // The two indices are drawn independently, so both picks can be the same player.
        Player player1 = players.get(random.nextInt(players.size()));
        Player player2 = players.get(random.nextInt(players.size()));

        // The first player's contents are held here before setContents overwrites them, which
        // makes the swap possible.
        ItemStack[] tempInventory = player1.getInventory().getContents();
        player1.getInventory().setContents(player2.getInventory().getContents());
        player2.getInventory().setContents(tempInventory);
    }

    private void fillTNTAndLight(Player player) {
        // The TNT goes 100 blocks along +x at the player's height, and the lightning strikes it
        // there.
        player.getWorld().getBlockAt(player.getLocation().add(100, 0, 0)).setType(Material.TNT);
        // The offset is the same one used for the TNT above, so the strike lands on that block.
        player.getWorld().strikeLightning(player.getLocation().add(100, 0, 0));
    }

    private void teleportRandomPlayer() {
        List<Player> players = (List<Player>) Bukkit.getOnlinePlayers();
        if (players.size() < 2) return;  // Check if at least two players are online

        Player randomPlayer1 = players.get(random.nextInt(players.size()));
        Player randomPlayer2 = players.get(random.nextInt(players.size()));
        // The first player moves to the second player's current location. If both picks are the
        // same player, that player stays in place.
        randomPlayer1.teleport(randomPlayer2.getLocation());
    }

    private void clearRandomInventory() {
        List<Player> players = (List<Player>) Bukkit.getOnlinePlayers();
        // This player is drawn from the online list, apart from the target, and every slot in the
        // inventory is emptied.
        Player randomPlayer = players.get(random.nextInt(players.size()));
        randomPlayer.getInventory().clear();
    }

    private void playCreeperSound(Player player) {
        // Volume and pitch of 1.0 play the sound at normal level at the player's position.
        player.getWorld().playSound(player.getLocation(), "minecraft:entity.creeper.primed", 1.0f, 1.0f);
    }

    private void dropPlayerHolding(Player player) {
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // The AIR check skips an empty main hand, so nothing is removed or dropped.
        if (itemInHand != null && itemInHand.getType() != Material.AIR) {
            player.getInventory().remove(itemInHand);
            // The stack is dropped as an item entity at the player's feet after it leaves the
            // inventory.
            player.getWorld().dropItem(player.getLocation(), itemInHand);
        }
    }

    private void applyCurseOfBinding(Player player) {
        ItemStack[] armor = player.getInventory().getArmorContents();
        for (ItemStack item : armor) {
            if (item != null && item.getType() != Material.AIR) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // The true flag lets the enchantment go on any armor type. The changed meta
                    // must then be written back with setItemMeta.
                    meta.addEnchant(Enchantment.BINDING_CURSE, 1, true);
                    item.setItemMeta(meta);
                }
            }
        }
    }
}
