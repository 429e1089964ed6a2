/*
 * Contract for loading a splash ad by slot id, with an optional user id, once credentials are set
 * through setConfigInfo. The result arrives on LoadSplashAdListener as either splashAdSuccess or
 * onError. destroy and sendMessage act on the loaded ad.
 */
package com.selbevia.midunovel.view.holder;

import android.support.annotation.NonNull;

import com.selbevia.midunovel.view.FoxBaseAdListener;

public interface FoxNativeSplashHolder {

    public void setConfigInfo(String appKey, String appSecret);

    /**
     * 加载开屏广告
     *
     * @param adslotId 广告id
     * @param listener 回调
     */
    public void loadSplashAd(int adslotId, @NonNull LoadSplashAdListener listener);

    /**
     * 加载开屏广告
     *
     * @param adslotId 广告id
     * @param userId   用户id
     * @param listener 回调
     */
    public void loadSplashAd(int adslotId, String userId, @NonNull LoadSplashAdListener listener);


    public void destroy();

    public void sendMessage(int code, String message);

    /**
     * Extends FoxBaseAdListener with a failure message and the loaded splash ad.
     */
    public interface LoadSplashAdListener extends FoxBaseAdListener {

        void onError(String message);

        void splashAdSuccess(FoxSplashAd splashAd);
    }
}
