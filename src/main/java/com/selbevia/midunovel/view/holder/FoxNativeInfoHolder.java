/*
 * Contract for loading a single information-stream ad by slot id, with an optional Activity and
 * user id. Credentials may be set first through setConfigInfo. The outcome arrives on
 * LoadInfoAdListener as either infoAdSuccess or onError. destroy and sendMessage act on the ad
 * produced by a load.
 */
package com.selbevia.midunovel.view.holder;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.view.FoxListener;

public interface FoxNativeInfoHolder {


    /**
     * Credentials used to sign ad requests; implementations may fall back to global values when
     * these are empty.
     */
    public void setConfigInfo(String appKey, String appSecret);


    /**
     * 加载信息流广告
     *
     * @param adslotId 广告id
     * @param listener 回调
     */
    public void loadInfoAd(int adslotId, @NonNull LoadInfoAdListener listener);


    /**
     * 加载信息流广告
     *
     * @param adslotId 广告id
     * @param listener 回调
     */
    public void loadInfoAd(int adslotId, String userId, @NonNull LoadInfoAdListener listener);


    /**
     * 加载信息流广告
     *
     * @param adslotId   广告id
     * @param activity   上下文
     */
    public void loadInfoAd(Activity activity, int adslotId, @NonNull LoadInfoAdListener listener);

    /**
     * 加载信息流广告
     *
     * @param adslotId   广告id
     * @param activity   上下文
     * @param userId     用户id
     * @param listener   回调
     */
    public void loadInfoAd(Activity activity, int adslotId, String userId, @NonNull LoadInfoAdListener listener);

    public void destroy();

    public void sendMessage(int code, String message);

    /**
     * 信息流回调
     */
    public interface LoadInfoAdListener extends FoxListener {

        /**
         * Failure path; the message may be empty when no reason is available.
         */
        void onError(String message);

        void infoAdSuccess(FoxInfoAd infoAd);

    }
}
