/*
 * Keeps user settings in the private SharedPreferences file "tui_user", which is opened from
 * FoxSDK.getContext() when the single instance is first created under a class lock with a double
 * null check. getString falls back to the given default when the key is absent. putString commits
 * at once and returns this, so calls can be chained.
 */
package com.selbevia.midunovel.view.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbevia.midunovel.view.FoxSDK;

/**
 * 用户相关配置
 */

public class UserPrefs {
    private SharedPreferences preferences;
    private static UserPrefs instance;

    public static UserPrefs getInstance() {

        if (null == instance) {
            synchronized (UserPrefs.class) {
                if (null == instance) {
                    instance = new UserPrefs();
                    instance.preferences = FoxSDK.getContext().getSharedPreferences("tui_user", Context.MODE_PRIVATE);
                }
            }
        }

        return instance;
    }

    public String getString(String key, String defaultValue) {

        return preferences.getString(key, defaultValue);
    }

    public UserPrefs putString(String key, String value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();

        return this;
    }
}
