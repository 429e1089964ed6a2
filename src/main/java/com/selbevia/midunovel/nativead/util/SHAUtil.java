/*
 * Computes a lowercase hex SHA-1 digest of a string for callers in the same package.
 */
package com.selbevia.midunovel.nativead.util;

import java.security.MessageDigest;

public class SHAUtil {
    static String sha1(String content){
        byte[] digest = null;
        StringBuffer stringBuffer = null;
        try {
            MessageDigest encrypt = MessageDigest.getInstance("SHA1");
            digest = encrypt.digest(content.getBytes());

            stringBuffer = new StringBuffer();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps two: 0x0a
                // becomes "10a" and then "0a".
                stringBuffer.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return stringBuffer.toString();
    }
}
