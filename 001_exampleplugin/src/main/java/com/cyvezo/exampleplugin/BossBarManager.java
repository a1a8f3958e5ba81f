/*
 * Shows a pink boss bar to a checked player and to the admin running the check, keeps it in a map
 * keyed by the checked player's UUID, and decorates each stage with particle rings.
 * createCheckBossBar has to run first, because updateBossBar does nothing for a player with no
 * entry. Each update sets the progress, a random title with the elapsed time, a color band and a
 * style. removeBossBar ends one bar with a completion ring, while removeAllBossBars hides every
 * bar without any effect.
 */
package com.cyvezo.exampleplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class BossBarManager {
    
    private final NatsukiCheatChecker plugin;
    /**
     * Holds one bar per checked player, keyed by that player's UUID; the admin is only a viewer
     * and has no key, so hasBossBar returns false for the admin.
     */
    private final Map<UUID, BossBar> activeBossBars;
    
    public BossBarManager(NatsukiCheatChecker plugin) {
        this.plugin = plugin;
        this.activeBossBars = new HashMap<>();
    }
    
    public void createCheckBossBar(Player target, Player admin, String checkType) {
        // Drops any earlier bar for the same target so the map never holds two for one player; if
        // one existed, its completion ring plays just before the new check ring.
        removeBossBar(target);
        
        String[] tsundereTitles = {
            "\ud83d\udd0d \u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0410 \u041d\u0410\u0422\u0421\u0423\u041a\u0418 - " + checkType.toUpperCase(),
            "\u041a\u0445\u043c! \u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0410 - " + checkType.toUpperCase(),
            "\u041d-\u041d\u0410\u0426\u0423\u041a\u0418 \u041f\u0420\u041e\u0412\u0415\u0420\u042f\u0415\u0422 - " + checkType.toUpperCase(),
            "\u0427-\u0447\u0435\u0440\u0442! \u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0410 - " + checkType.toUpperCase()
        };
        
        // Picks one of the four fixed titles at random, each ending in the check type in upper
        // case.
        String randomTitle = tsundereTitles[new Random().nextInt(tsundereTitles.length)];
        
        BossBar bossBar = Bukkit.createBossBar(randomTitle, BarColor.PINK, BarStyle.SOLID);
        // Starts empty; only updateBossBar fills it.
        bossBar.setProgress(0.0);
        bossBar.addPlayer(target);
        bossBar.addPlayer(admin);
        bossBar.setVisible(true);
        
        addCheckEffects(target, admin);
        
        activeBossBars.put(target.getUniqueId(), bossBar);
    }
    
    public void updateBossBar(Player target, int currentTime, int totalTime) {
        BossBar bossBar = activeBossBars.get(target.getUniqueId());
        if (bossBar == null) return;
        
        // Divides as doubles and caps at 1.0, so a currentTime past totalTime keeps the bar full;
        // for example, 45 of 60 gives 0.75.
        double progress = Math.min(1.0, (double) currentTime / totalTime);
        bossBar.setProgress(progress);
        
        // Splits the seconds into m:ss with zero padding, so 125 becomes 2:05.
        int minutes = currentTime / 60;
        int seconds = currentTime % 60;
        String timeStr = String.format("%d:%02d", minutes, seconds);
        
        String[] tsundereTitles = {
            "\ud83d\udd0d \u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0410 \u041d\u0410\u0422\u0421\u0423\u041a\u0418 - " + timeStr,
            "\u041a\u0445\u043c! \u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0410 - " + timeStr,
            "\u041d-\u041d\u0410\u0426\u0423\u041a\u0418 \u041f\u0420\u041e\u0412\u0415\u0420\u042f\u0415\u0422 - " + timeStr,
            "\u0427-\u0447\u0435\u0440\u0442! \u041f\u0420\u041e\u0412\u0415\u0420\u041a\u0410 - " + timeStr
        };
        
        // A new random title is chosen on each call, so the wording can change on every update
        // while the time stays current.
        String randomTitle = tsundereTitles[new Random().nextInt(tsundereTitles.length)];
        bossBar.setTitle(randomTitle);
        
        BarColor newColor;
        // The bands use strict greater-than, so exactly 0.75 is YELLOW, 0.5 is PINK and 0.25 is
        // RED.
        if (progress > 0.75) {
            newColor = BarColor.GREEN;
        } else if (progress > 0.5) {
            newColor = BarColor.YELLOW;
        } else if (progress > 0.25) {
            newColor = BarColor.PINK;
        } else {
            newColor = BarColor.RED;
        }
        
        // Only a real change recolors the bar and spawns particles, so the effect fires on band
        // transitions. This includes the first update, where the starting PINK turns RED whenever
        // progress is at most 0.25.
        if (bossBar.getColor() != newColor) {
            bossBar.setColor(newColor);
            addColorChangeEffect(target, newColor);
        }
        
        // Below 0.3, the style depends on the parity of currentTime, so successive seconds toggle
        // between segmented and solid.
        if (progress < 0.3 && currentTime % 2 == 0) {
            bossBar.setStyle(BarStyle.SEGMENTED_20);
        } else {
            bossBar.setStyle(BarStyle.SOLID);
        }
    }
    
    public void removeBossBar(Player target) {
        // remove both fetches and drops the entry, so a second call finds nothing and plays no
        // effect.
        BossBar bossBar = activeBossBars.remove(target.getUniqueId());
        if (bossBar != null) {
            addCompletionEffect(target);
            
            bossBar.removeAll();
            bossBar.setVisible(false);
        }
    }
    
    private void addCheckEffects(Player target, Player admin) {
        Location targetLoc = target.getLocation();
        
        // Ring of pink dust around the checked player
        for (int i = 0; i < 10; i++) {
            // Places ten points 36 degrees apart on a circle of radius 1.5, one block above the
            // player's location.
            double angle = 2 * Math.PI * i / 10;
            double x = targetLoc.getX() + Math.cos(angle) * 1.5;
            double z = targetLoc.getZ() + Math.sin(angle) * 1.5;
            Location particleLoc = new Location(targetLoc.getWorld(), x, targetLoc.getY() + 1, z);
            
            // The start and end colors are the same, so the transition dust shows a steady pink.
            targetLoc.getWorld().spawnParticle(Particle.DUST_COLOR_TRANSITION,
                particleLoc, 1,
                new Particle.DustTransition(Color.fromRGB(255, 192, 203), 
                                          Color.fromRGB(255, 192, 203), 1.0f));
        }
    }
    
    private void addColorChangeEffect(Player target, BarColor newColor) {
        Location targetLoc = target.getLocation();
        
        Color particleColor;
        switch (newColor) {
            case GREEN -> particleColor = Color.fromRGB(0, 255, 0);
            case YELLOW -> particleColor = Color.fromRGB(255, 255, 0);
            case PINK -> particleColor = Color.fromRGB(255, 192, 203);
            case RED -> particleColor = Color.fromRGB(255, 0, 0);
            // Only reached for bar colors that updateBossBar never picks.
            default -> particleColor = Color.fromRGB(255, 192, 203);
        }
        
        for (int i = 0; i < 8; i++) {
            // Places eight points 45 degrees apart on a radius of 2, two blocks up, with two
            // particles at each point.
            double angle = 2 * Math.PI * i / 8;
            double x = targetLoc.getX() + Math.cos(angle) * 2.0;
            double z = targetLoc.getZ() + Math.sin(angle) * 2.0;
            Location particleLoc = new Location(targetLoc.getWorld(), x, targetLoc.getY() + 2, z);
            
            targetLoc.getWorld().spawnParticle(Particle.DUST_COLOR_TRANSITION,
                particleLoc, 2,
                new Particle.DustTransition(particleColor, particleColor, 1.2f));
        }
    }
    
    private void addCompletionEffect(Player target) {
        Location targetLoc = target.getLocation();
        
        for (int i = 0; i < 20; i++) {
            // Places twenty points 18 degrees apart on a radius of 3.
            double angle = 2 * Math.PI * i / 20;
            double radius = 3.0;
            double x = targetLoc.getX() + Math.cos(angle) * radius;
            double z = targetLoc.getZ() + Math.sin(angle) * radius;
            Location particleLoc = new Location(targetLoc.getWorld(), x, targetLoc.getY() + 1, z);
            
            // Cycling on i % 3 gives seven hearts (i = 0, 3 … 18), seven end rods (i = 1 … 19) and
            // six pink dust points.
            if (i % 3 == 0) {
                targetLoc.getWorld().spawnParticle(Particle.HEART, particleLoc, 1);
            } else if (i % 3 == 1) {
                targetLoc.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1);
            } else {
                targetLoc.getWorld().spawnParticle(Particle.DUST_COLOR_TRANSITION,
                    particleLoc, 1,
                    new Particle.DustTransition(Color.fromRGB(255, 192, 203),
                                              Color.fromRGB(255, 192, 203), 1.0f));
            }
        }
    }
    
    /**
     * Unlike removeBossBar, this plays no completion effect. The map is cleared only after the
     * loop, so the values view is never changed while it is being iterated.
     */
    public void removeAllBossBars() {
        for (BossBar bossBar : activeBossBars.values()) {
            bossBar.removeAll();
            bossBar.setVisible(false);
        }
        activeBossBars.clear();
    }
    
    public boolean hasBossBar(Player player) {
        return activeBossBars.containsKey(player.getUniqueId());
    }
}
