/*
 * Hashes a file with SHA-256, streaming it in 64 KiB reads so a large archive never has to fit in
 * memory, and returns 64 lower-case hex characters.
 */
package com.cyvezo.exampleplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File checksums.
 */
public final class ChecksumUtil {
  
  private ChecksumUtil() {
  }
  
  /**
   * SHA-256 of a file's bytes as lower-case hex.
   */
  public static String sha256(Path file) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide SHA-256, so reaching this branch is not expected.
      throw new IllegalStateException("SHA-256 is not available", ex);
    }
    try (InputStream in = Files.newInputStream(file)) {
      byte[] buffer = new byte[65_536];
      // A read may return fewer bytes than the buffer holds, so only the first read bytes go into
      // the digest.
      for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
        digest.update(buffer, 0, read);
      }
    }
    return HexFormat.of().formatHex(digest.digest());
  }
}
