package com.selbevia.midunovel.view.interfaces;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.holder.FoxTextLintAd;

/**
 * Holder for text link ads; the four loadInfoAd overloads differ only in whether an Activity and a
 * code position id are passed.
 */
public interface FoxTextLinkHolder {

    /**
     * 初始化接口
     *
     * @param key   配置键
     * @param value 配置值
     */
    void setConfigInfo(String key, String value);

    /**
     * 获取文字链广告接口
     *
     * @param adType   展示类型
     * @param listener 事件监听
     */
    void loadInfoAd(int adType, @NonNull LoadInfoAdListener listener);

    /**
     * 获取文字链广告接口
     *
     * @param adType   展示类型
     * @param playId   代码位id
     * @param listener 事件监听
     */
    void loadInfoAd(int adType, String playId, @NonNull LoadInfoAdListener listener);

    /**
     * 获取文字链广告接口
     *
     * @param activity activity
     * @param adType   展示类型
     * @param listener 事件监听
     */
    void loadInfoAd(Activity activity, int adType, @NonNull LoadInfoAdListener listener);

    /**
     * 获取文字链广告接口
     *
     * @param activity activity
     * @param adType   展示类型
     * @param playId   代码位id
     * @param listener 事件监听
     */
    void loadInfoAd(Activity activity, int adType, String playId, @NonNull LoadInfoAdListener listener);

    /**
     * Every loadInfoAd overload requires this listener to be non-null; it receives the loaded ad
     * or an error message.
     */
    interface LoadInfoAdListener extends FoxListener {

        void infoAdSuccess(FoxTextLintAd foxTextLintAd);

        void onError(String message);
    }

    void destroy();

}
