/*
 * Reads and writes strings, booleans and ints in the SDK's private preferences file through one
 * shared instance.
 */
package com.selbevia.midunovel.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbevia.midunovel.base.FoxBaseSDK;

/**
 * The SDK's preferences.
 */
public final class FoxBaseSPUtils {
    private static final String NAME = "fox_base_sp";
    private static final FoxBaseSPUtils INSTANCE = new FoxBaseSPUtils();

    public static FoxBaseSPUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The file is looked up from FoxBaseSDK's context on every call, so this works only once the
     * SDK holds a context.
     */
    private SharedPreferences preferences() {
        return FoxBaseSDK.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        // Gives the default when the key is absent; a key stored with another type throws
        // ClassCastException.
        return preferences().getString(key, defValue);
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background, while the next read sees the new value at once.
        preferences().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }
}
