package com.cyvezo.exampleplugin.util;

import org.bukkit.Bukkit;

/**
 * The detected server and Java versions and scheduler capabilities.
 *
 * @param detectedVersion Minecraft version, e.g. "1.21.4"
 * @param javaFeatureVersion Java feature version, e.g. 21
 * @param paperAsyncScheduler whether the server has Paper's async scheduler
 * @param foliaLike whether Folia's region scheduler is present
 */
public record ServerEnvironment(String detectedVersion, int javaFeatureVersion, boolean paperAsyncScheduler,
    boolean foliaLike) {
  
  private static final String SUPPORTED_MINOR = "1.21";
  
  public static ServerEnvironment detect() {
    // Bukkit versions look like "1.21.4-R0.1-SNAPSHOT"; the part before the dash is Minecraft's.
    String version = Bukkit.getBukkitVersion().split("-", 2)[0];
    return new ServerEnvironment(version, Runtime.version().feature(), hasAsyncScheduler(),
        classExists("io.papermc.paper.threadedregions.scheduler.RegionScheduler"));
  }
  
  public boolean isSupportedRange() {
    return detectedVersion.equals(SUPPORTED_MINOR) || detectedVersion.startsWith(SUPPORTED_MINOR + ".");
  }
  
  public String supportWindowText() {
    return SUPPORTED_MINOR + ".x";
  }
  
  public boolean isJavaCompatible() {
    return javaFeatureVersion >= 21;
  }
  
  private static boolean hasAsyncScheduler() {
    try {
      Bukkit.class.getMethod("getAsyncScheduler");
      return true;
    } catch (NoSuchMethodException ex) {
      return false;
    }
  }
  
  private static boolean classExists(String name) {
    try {
      Class.forName(name);
      return true;
    } catch (ClassNotFoundException ex) {
      return false;
    }
  }
}
