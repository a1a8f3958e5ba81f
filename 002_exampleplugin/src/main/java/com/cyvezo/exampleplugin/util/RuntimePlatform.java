package com.cyvezo.exampleplugin.util;

import java.util.Locale;

/**
 * Represents the runtime operating system and CPU architecture.
 *
 * <p>Provides normalized identifiers. Unsupported combinations are reported as
 * {@link OperatingSystem#UNKNOWN} or {@link Architecture#UNKNOWN}.</p>
 */
public record RuntimePlatform(OperatingSystem os, Architecture architecture) {

  /**
   * Detects the current host operating system and architecture using JVM properties.
   */
  public static RuntimePlatform detect() {
    // Locale.ROOT keeps lowercasing independent of the default locale. A missing property becomes
    // "", which maps to UNKNOWN.
    String osRaw = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    String archRaw = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    return new RuntimePlatform(
        OperatingSystem.fromJvm(osRaw),
        Architecture.fromJvm(archRaw)
    );
  }

  /**
   * Checks if both OS and CPU architecture are supported.
   */
  public boolean isSupported() {
    return os != OperatingSystem.UNKNOWN && architecture != Architecture.UNKNOWN;
  }

  public enum OperatingSystem {
    WINDOWS("windows"),
    LINUX("linux"),
    MAC("mac"),
    UNKNOWN("unknown");

    private final String id;

    OperatingSystem(String id) {
      this.id = id;
    }

    public String id() {
      return id;
    }

    /**
     * Substring checks run in order, and the first match wins.
     */
    public static OperatingSystem fromJvm(String value) {
      if (value.contains("mac") || value.contains("darwin")) return MAC;
      if (value.contains("win")) return WINDOWS;
      if (value.contains("nix") || value.contains("nux") || value.contains("linux")) return LINUX;
      return UNKNOWN;
    }
  }

  public enum Architecture {
    X86_64("x86_64"),
    X86("x86"),
    ARM64("arm64"),
    ARM("arm"),
    UNKNOWN("unknown");

    private final String id;

    Architecture(String id) {
      this.id = id;
    }

    public String id() {
      return id;
    }

    /**
     * Only exact names are recognised. Any other os.arch value, for example "armv8", is UNKNOWN.
     */
    public static Architecture fromJvm(String value) {
      return switch (value) {
        case "amd64", "x86_64" -> X86_64;
        case "x86", "i386", "i486", "i586", "i686" -> X86;
        case "aarch64", "arm64" -> ARM64;
        case "arm", "arm32", "armv7l", "armv7", "armhf" -> ARM;
        default -> UNKNOWN;
      };
    }
  }
}
