/*
 * Logging helpers that take a tag and varargs, but every method body is empty, so calls produce no
 * output.
 */
package com.selbevia.midunovel.nativead.util;

public class AdLogUtils {
    private static final String TAG = "TUIA_LOG";

    public static void vTag(String tag, Object... args) {
    }

    public static void eTag(String tag, Object... args) {
    }

    public static void dTag(String tag, Object... args) {
    }
}
