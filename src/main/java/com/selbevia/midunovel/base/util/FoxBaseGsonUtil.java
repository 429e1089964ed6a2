/*
 * Converts objects to JSON text and back through one shared Gson instance, which is thread-safe
 * and reused by every call.
 */
package com.selbevia.midunovel.base.util;

import com.google.gson.Gson;

/**
 * JSON to and from objects.
 */
public class FoxBaseGsonUtil {
    private static final Gson GSON = new Gson();

    public static String GsonString(Object object) {
        return GSON.toJson(object);
    }

    /**
     * The object the JSON describes, or null for empty or malformed text.
     */
    public static <T> T GsonToBean(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
