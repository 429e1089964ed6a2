/*
 * Hashes text with MD5 and writes the 16 digest bytes as hex.
 */
package com.selbevia.midunovel.base.util;

import java.security.MessageDigest;

public final class FoxBaseEncryptUtils {

    /**
     * Upper-case hex MD5 of the UTF-8 text ("" on failure); names the downloaded files.
     */
    public static String encryptMD5ToString(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"))) {
                // %02X writes every byte, negative ones included, as exactly two upper-case
                // digits, so a successful result is always 32 characters long.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
