/*
 * Stores and reads strings in a private preferences file of its own, separate from FoxBaseSPUtils,
 * so the same key in each file holds its own value.
 */
package com.selbevia.midunovel.base.util.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbevia.midunovel.base.FoxBaseSDK;

/**
 * A small persistent text cache. Writes are synchronous, so a value committed inside a crash
 * handler is on disk before the process ends.
 */
public final class FoxBaseCacheUtils {
    private static final String NAME = "fox_base_cache";

    private static SharedPreferences preferences() {
        return FoxBaseSDK.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value at once; an empty value clears the key.
     */
    public static boolean commitString(String key, String value) {
        try {
            // commit blocks until the value is written and returns whether that succeeded; any
            // exception, such as one raised before the SDK holds a context, gives false.
            return preferences().edit().putString(key, value).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The stored value, or "" when there is none.
     */
    public static String readString(String key) {
        try {
            // A key stored with another type throws here as well and reads as "".
            return preferences().getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
