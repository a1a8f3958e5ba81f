/*
 * Turns backup include and exclude patterns into paths and match results. Both methods first
 * normalise each pattern with trimSlashes. They then treat it as a glob if it contains * or ?.
 */
package com.cyvezo.exampleplugin.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves include/exclude patterns into concrete paths.
 */
public final class PathMatcherUtil {
  
  private PathMatcherUtil() {
  }
  
  public static List<Path> resolveIncludeRoots(Path serverRoot, List<String> includePatterns)
      throws IOException {
    List<Path> roots = new ArrayList<>();
    for (String pattern : includePatterns) {
      if (pattern == null || pattern.isBlank()) continue;
      // Because the glob is matched only against direct entries of serverRoot, a missing root
      // makes this throw IOException.
      String cleaned = trimSlashes(pattern);
      if (containsGlob(cleaned)) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(serverRoot,
            cleaned)) {
          // Duplicates are kept, so two patterns naming the same entry add it twice.
          for (Path child : stream) roots.add(child.normalize());
        }
      } else {
        Path target = serverRoot.resolve(cleaned).normalize();
        // Literal includes that do not exist are silently dropped.
        if (Files.exists(target)) roots.add(target);
      }
    }
    return roots;
  }
  
  /**
   * relativePath must use forward slashes to match normalised patterns.
   */
  public static boolean isExcluded(String relativePath, List<String> excludes) {
    for (String raw : excludes) {
      if (raw == null || raw.isBlank()) continue;
      String clean = trimSlashes(raw);
      if (clean.isEmpty()) continue;
      if (containsGlob(clean)) {
        String regex = clean.replace(".", "\\.")
            .replace("*", ".*")
            .replace("?", ".");
        // The star-stripped prefix also matches, so "cache*" excludes "cache/x".
        if (relativePath.matches(regex) || relativePath.startsWith(clean.replace("*",
            ""))) {
          return true;
        }
      } else if (relativePath.equals(clean) || relativePath.startsWith(clean + "/")) {
        return true;
      }
    }
    return false;
  }
  
  private static String trimSlashes(String raw) {
    // Both "./logs/" and "\logs\" become "logs"; only one leading "./" is removed.
    String cleaned = raw.trim().replace('\\', '/');
    if (cleaned.startsWith("./")) {
      cleaned = cleaned.substring(2);
    }
    while (cleaned.startsWith("/")) {
      cleaned = cleaned.substring(1);
    }
    while (cleaned.endsWith("/")) {
      cleaned = cleaned.substring(0, cleaned.length() - 1);
    }
    return cleaned;
  }
  
  private static boolean containsGlob(String value) {
    return value.contains("*") || value.contains("?");
  }
}
