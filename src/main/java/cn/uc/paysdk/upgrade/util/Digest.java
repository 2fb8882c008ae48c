/*
 * Accumulates an MD5 and a byte count over streamed chunks. Call update for each chunk and then
 * finish once; after that, md5 returns the hex digest.
 */
package cn.uc.paysdk.upgrade.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
  private final MessageDigest digest;
  private long size;
  /**
   * Null until finish is called.
   */
  private String md5;

  public Digest() {
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public void update(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
    // Adds only the bytes given, so a 4096-byte buffer that read 100 bytes adds 100.
    size += length;
  }

  public void finish() {
    // digest() resets the MessageDigest, so a second finish gives the hash of whatever was fed
    // after the first.
    md5 = String.format("%032x", new BigInteger(1, digest.digest()));
  }

  public String md5() {
    return md5;
  }

  public long size() {
    return size;
  }
}
