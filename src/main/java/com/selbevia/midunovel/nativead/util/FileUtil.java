/*
 * Resolves a download directory, creating it when needed, and turns a string into a lowercase hex
 * MD5 digest. Both methods are static and share no state. The only other call is the error log in
 * the digest path.
 */
package com.selbevia.midunovel.nativead.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil {
    private static final String TAG = "FileUtil";


    /**
     * 获取下载路径
     */
    public static String getDownLoadPath(Context context, String dir) {
        // Uses the app-specific external files directory when external storage is mounted, and
        // otherwise the internal files directory with dir appended. Missing directories are
        // created before the path is returned.
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            path = context.getExternalFilesDir(dir).getAbsolutePath();
        else
            path = context.getFilesDir() + File.separator + dir;
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        return path;
    }

    public static String encryptMD5ToString(String data) {
        // Null or empty input throws IllegalArgumentException, so callers must pass text.
        if (data == null || data.length() == 0) {
            throw new IllegalArgumentException("String to encript cannot be null or zero length");
        }
        MessageDigest md5;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(data.getBytes());
            byte[] bytes = md5.digest();
            for (int i = 0; i < bytes.length; i++) {
                // Pads single-digit bytes so every byte gives two characters: 0x05 becomes "05"
                // and 0xab becomes "ab", so 16 bytes give 32 characters.
                if ((bytes[i] & 0xff) < 0x10) {
                    stringBuffer.append("0" + Integer.toHexString(0xFF & bytes[i]));
                } else {
                    stringBuffer.append(Integer.toHexString(0xFF & bytes[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the digest loop never runs and an empty string is returned.
            AdLogUtils.eTag(TAG, "encryptMD5ToString error : " + e.getMessage());
        }
        return stringBuffer.toString();
    }
}
