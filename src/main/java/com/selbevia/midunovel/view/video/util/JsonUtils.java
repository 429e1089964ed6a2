package com.selbevia.midunovel.view.video.util;

import com.google.gson.Gson;

/**
 * Json 工具类
 */
public class JsonUtils {

    private static Gson gson = null;

    static {
        if (gson == null) {
            gson = new Gson();
        }
    }

    public static String toJson(Object object) {
        String gsonString = null;

        if (null != gson) {
            gsonString = gson.toJson(object);
        }

        return gsonString;
    }

    public static <T> T fromJson(String gsonString, Class<T> cls) {
        T t = null;
        if(AdUtils.isStringEmpty(gsonString)){
            return t;
        }
        try{
            if (null != gson) {
                t = gson.fromJson(gsonString, cls);
            }
            return t;
        } catch (Exception ex) {
            return null;
        }
    }


}
