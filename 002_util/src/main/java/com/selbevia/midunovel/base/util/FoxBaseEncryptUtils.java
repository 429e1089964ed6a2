package com.selbevia.midunovel.base.util;

import java.security.MessageDigest;

/**
 * Digests.
 */
public final class FoxBaseEncryptUtils {

    /**
     * Upper-case hex MD5 of the UTF-8 text; "" for an empty one.
     */
    public static String encryptMD5ToString(String data) {
        if (data == null || data.length() == 0) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
