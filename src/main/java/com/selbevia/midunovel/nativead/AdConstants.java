/*
 * Shared string constants: the URL scheme prefixes, and the cache folder name that is also
 * appended to cached APK file names.
 */
package com.selbevia.midunovel.nativead;

public class AdConstants {

    public static final String KEY_URL_HTTP = "http"; //http头

    public static final String KEY_URL_HTTPS = "https"; //https头

    public static final String CACHE_NAME = "tm";//缓存名称

}
