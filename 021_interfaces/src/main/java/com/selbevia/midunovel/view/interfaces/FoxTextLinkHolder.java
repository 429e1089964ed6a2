package com.selbevia.midunovel.view.interfaces;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.holder.FoxTextLintAd;

/**
 * Holder for text link ads; the four loadInfoAd overloads differ only in whether an Activity and a
 * userId are passed.
 */
public interface FoxTextLinkHolder {

    /**
     * 初始化接口
     *
     * @param appKey    配置键
     * @param appSecret 配置值
     */
    void setConfigInfo(String appKey, String appSecret);

    /**
     * 获取文字链广告接口
     *
     * @param adslotId 广告位id
     * @param listener 事件监听
     */
    void loadInfoAd(int adslotId, @NonNull LoadInfoAdListener listener);

    /**
     * 获取文字链广告接口
     *
     * @param adslotId 广告位id
     * @param userId   用户id
     * @param listener 事件监听
     */
    void loadInfoAd(int adslotId, String userId, @NonNull LoadInfoAdListener listener);

    /**
     * 获取文字链广告接口
     *
     * @param activity activity
     * @param adslotId 广告位id
     * @param listener 事件监听
     */
    void loadInfoAd(Activity activity, int adslotId, @NonNull LoadInfoAdListener listener);

    /**
     * 获取文字链广告接口
     *
     * @param activity activity
     * @param adslotId 广告位id
     * @param userId   用户id
     * @param listener 事件监听
     */
    void loadInfoAd(Activity activity, int adslotId, String userId, @NonNull LoadInfoAdListener listener);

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
