/*
 * Turns specially named snowballs into temporary smoke clouds on a Bukkit server. The /smokeball
 * give command hands a player a snowball marked by its display name. When a projectile lands,
 * onProjectileHit accepts it only if a player threw that named item or a snow golem with the
 * matching custom name threw it, then applies a per-player cooldown and a global cap before
 * spawnSmoke starts a repeating task. The hit handler and the cloud tasks share the activeSmokes
 * counter, and scoreboard team tags let a cloud spare the shooter's teammates.
 */
package com.cyvezo.exampleplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Snowman;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Smoke ball creates a cloud that lasts 10 seconds, inflicting blindness
 * and slowness on people inside for 15 seconds
 */
public final class SmokeBallPlugin extends JavaPlugin implements Listener
{
  /**
   * Maps a player's UUID to the epoch millisecond when their cooldown ends; entries are
   * overwritten on each accepted player throw and never removed.
   */
  private final Map<UUID, Long> cooldowns = new HashMap<>();
  /**
   * Counts clouds whose timer task is still running; the hit handler compares it with MAX_SMOKES
   * before spawning.
   */
  private final AtomicInteger activeSmokes = new AtomicInteger(0);

  private static final int MAX_SMOKES = 5;
  private static final long COOLDOWN_MS = 5000L;

  private static final String ITEM_NAME = ChatColor.DARK_GRAY + "Smoke Ball";
  private static final String GOLEM_NAME = "Smoke Soldier";

  @Override
  public void onEnable()
  {
    // Without this registration onProjectileHit would never receive hit events.
    getServer().getPluginManager().registerEvents(this, this);
    getLogger().info("SmokeBall Enabled");
  }

  @Override
  public void onDisable()
  {
    getLogger().info("SmokeBall Disabled");
  }

  @Override
  public boolean onCommand(CommandSender sender,
      Command command,
      String label,
      String[] args)
  {
    // Every branch returns true, so Bukkit never adds its own usage message.
    if (sender instanceof Player player)
    {
      if (args.length == 1 && args[0].equalsIgnoreCase("give"))
      {
        player.getInventory().addItem(createSmokeBall());
        player.sendMessage(ChatColor.GRAY + "You received a Smoke Ball.");
        return true;
      }
      player.sendMessage(ChatColor.RED + "/smokeball give");
      return true;
    }
    sender.sendMessage("Player only.");
    return true;
  }

  private ItemStack createSmokeBall()
  {
    // The display name is the only thing separating a smoke ball from an ordinary snowball, and
    // the hit handler compares it exactly.
    ItemStack item = new ItemStack(Material.SNOWBALL, 1);
    ItemMeta meta = item.getItemMeta();
    if (meta != null)
    {
      meta.setDisplayName(ITEM_NAME);
      item.setItemMeta(meta);
    }
    return item;
  }

  @EventHandler
  public void onProjectileHit(ProjectileHitEvent event)
  {
    if (!(event.getEntity() instanceof Snowball snowball))
    {
      return;
    }

    // Check what fired the snowball
    if (!(snowball.getShooter() instanceof Entity shooterEntity))
    {
      return;
    }

    boolean validSmoke = false;
    // "none" marks an untagged shooter, whose cloud affects every player inside it.
    String shooterTeam = "none";

    // Player source check
    Player playerShooter = null;
    if (shooterEntity instanceof Player player)
    {
      // Check if the player fired a smokeball or a regular snowball
      ItemStack item = snowball.getItem();
      if (item != null && item.hasItemMeta())
      {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName())
        {
          if (ITEM_NAME.equals(meta.getDisplayName()))
          {
            // Player fired a smokeball
            validSmoke = true;
            shooterTeam = getTeamTag(player);
            playerShooter = player;

            player.playSound(player.getLocation(), "smokeball.deploy", SoundCategory.PLAYERS, 1.0f, 1.0f);
          }
        }
      }
    }

    // Check if smokball source was a golem
    if (shooterEntity instanceof Snowman golem)
    {
      String name = golem.getCustomName();
      // Color codes are stripped first, so a golem whose name is colored still counts.
      if (name != null && GOLEM_NAME.equals(ChatColor.stripColor(name)))
      {
        validSmoke = true;
        shooterTeam = getTeamTag(golem);
      }
    }

    // Return if snowball wasn't from a valid source
    if (!validSmoke)
    {
      return;
    }

    // Check if player is in cooldown
    if (playerShooter != null)
    {
      long now = System.currentTimeMillis();

      if (cooldowns.containsKey(playerShooter.getUniqueId()))
      {
        // Example: a throw at 1000 ms stores 6000; another at 4000 ms gives 2000 remaining and is
        // refused; one at 6000 ms gives 0 and passes.
        long remain = cooldowns.get(playerShooter.getUniqueId()) - now;
        if (remain > 0)
        {
          playerShooter.sendMessage(ChatColor.RED + "Still on cooldown.");
          return;
        }
      }

      // Only players reach this block, so golem throws have no cooldown.
      cooldowns.put(playerShooter.getUniqueId(), now + COOLDOWN_MS);
    }

    // Fail if max smokes reached
    if (activeSmokes.get() >= MAX_SMOKES)
    {
      if (playerShooter != null)
      {
        playerShooter.sendMessage(ChatColor.RED
            + "Too many smoke clouds are active.");
      }
      return;
    }

    // Spawn smoke if all checks pass
    spawnSmoke(snowball.getLocation(), shooterTeam);
  }

  private void spawnSmoke(Location loc, String shooterTeam)
  {
    World world = loc.getWorld();
    // Returning before the increment keeps activeSmokes unchanged when no cloud is created.
    if (world == null)
    {
      return;
    }

    // The task's final run is the only place this count goes back down.
    activeSmokes.incrementAndGet();
    world.playSound(loc, "smokeball.hit", SoundCategory.PLAYERS, 1.2f, 1.0f);

    new BukkitRunnable()
    {
      // Drops by 10 on each run to match the 10-tick period: runs at 200, 190 … 10 emit smoke, and
      // the run at 0 ends the task.
      int ticks = 200; // 10 seconds

      @Override
      public void run()
      {
        if (ticks <= 0)
        {
          activeSmokes.decrementAndGet();
          cancel();
          return;
        }

        world.spawnParticle(Particle.CLOUD, loc, 50, 2.8, 1.2, 2.8, 0.02);

        // Play hiss every second
        if (ticks % 20 == 0)
        {
          world.playSound(loc, "smokeball.hiss", SoundCategory.PLAYERS, 0.6f, 1.0f);
        }

        // The search box reaches 3 blocks each way from the impact point, independent of the
        // particle spread above.
        for (Entity entity : world.getNearbyEntities(loc, 3, 3, 3))
        {
          if (!(entity instanceof Player target)) continue;

          String targetTeam = getTeamTag(target);

          // Skip teammates
          if (!"none".equals(shooterTeam) && shooterTeam.equals(targetTeam))
          {
            continue;
          }

          // Applies effects to enemy players
          target.sendTitle(
              ChatColor.DARK_GRAY + "Inside Smoke",
              ChatColor.GRAY + "Your vision is impaired",
              0,  // fadeIn
              20,  // stay (1 second)
              5   // fadeOut
          );

          // 300 ticks is 15 seconds at amplifier 1 (level II). Reapplying every half second keeps
          // the effect running for 15 seconds after a player leaves the cloud.
          target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,300,1,false,false,false));
          target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,300,1,false,false,false));
        }

        ticks -= 10;
      }
    }.runTaskTimer(this, 0L, 10L);
  }

  private String getTeamTag(Entity entity)
  {
    // "o" is checked first, so an entity tagged with both counts as "o".
    if (entity.getScoreboardTags().contains("o")) return "o";
    if (entity.getScoreboardTags().contains("p")) return "p";
    return "none";
  }
}
