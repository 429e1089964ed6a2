package com.selbevia.midunovel.view.video.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * gzip压缩
 *
 */
public class GzipUtils {

    public static byte[] compress(String source, String charset) {
        if (null == source || source.length() == 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipos = null;
        try {
            gzipos = new GZIPOutputStream(bos);
            gzipos.write(source.getBytes(charset));
            gzipos.close();
        } catch (IOException e) {
            Log.e("gzip compress error.", e.getMessage());
        }
        return bos.toByteArray();
    }


}
