package com.selbevia.midunovel.nativead.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static final String GZIP_ENCODE_UTF_8 = "UTF-8";
    public static final String GZIP_ENCODE_ISO_8859_1 = "ISO-8859-1";

    /**
     * 字符串的压缩
     *
     * @param str
     *            需要处理的字符串
     */
    public static String compressForGzip(final String str) {
        // Null or empty input returns null instead of a compressed empty string.
        if (TextUtils.isEmpty(str))
            return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(baos);
            gzip.write(str.getBytes("UTF-8"));
            // The gzip stream must close before baos is read, because closing writes the trailer.
            gzip.close();
            byte[] result = baos.toByteArray();
            baos.flush();
            baos.close();
            String encodedOnce = URLEncoder.encode(Base64.encodeToString(result, Base64.NO_WRAP), GZIP_ENCODE_UTF_8);


            // The text is encoded twice, so a reader must URL-decode twice before Base64 decoding,
            // e.g. "+" becomes "%2B", then "%252B".
            String encodedTwice = URLEncoder.encode(encodedOnce, GZIP_ENCODE_UTF_8);
            AdLogUtils.dTag(null, "s  is  "+encodedOnce,"  result is  "+encodedTwice);

            return encodedTwice;
        } catch (Exception e) {
            e.printStackTrace();
            AdLogUtils.eTag("gzip", "gzip error : " + e.getMessage());
            // On any failure the caller gets null.
            return null;
        }
    }


}
