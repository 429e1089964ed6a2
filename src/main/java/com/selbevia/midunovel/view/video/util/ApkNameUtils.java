package com.selbevia.midunovel.view.video.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ApkNameUtils {
  public static String md5(String text) {
    return (text != null && text.length() != 0) ? md5Hex(text.getBytes()) : "";
  }

  public static String md5Hex(byte[] bytes) {
    return toHex(md5Digest(bytes));
  }

  public static byte[] md5Digest(byte[] bytes) {
    return digest(bytes, "MD5");
  }

  private static byte[] digest(byte[] bytes, String algorithm) {
    if (bytes != null && bytes.length > 0) {
      try {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        messageDigest.update(bytes);
        return messageDigest.digest();
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }
  private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  private static String toHex(byte[] bytes) {
    if (bytes == null) {
      return "";
    } else {
      int length = bytes.length;
      if (length <= 0) {
        return "";
      } else {
        char[] chars = new char[length << 1];
        int index = 0;

        for (int i = 0; i < length; ++i) {
          chars[index++] = HEX_DIGITS[bytes[i] >> 4 & 15];
          chars[index++] = HEX_DIGITS[bytes[i] & 15];
        }

        return new String(chars);
      }
    }
  }
}
