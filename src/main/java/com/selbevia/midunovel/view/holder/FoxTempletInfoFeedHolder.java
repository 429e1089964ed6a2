/*
 * Contract for loading template feed ads: it sets the app key and secret, loads ads for a slot
 * with an optional user id and activity, forwards messages, and releases resources. Results arrive
 * through LoadInfoAdListener.
 */
package com.selbevia.midunovel.view.holder;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.feed.IFoxTempletInfoFeedAd;

import java.util.List;

public interface FoxTempletInfoFeedHolder {

    void setConfigInfo(String appKey, String appSecret);//设置config信息

    void destroy(); //释放

    void sendMessage(int code, String message);//发送消息


    void loadInfoAd(int adslotId, @NonNull LoadInfoAdListener listener); //加载广告

    void loadInfoAd(int adslotId, String userId,@NonNull LoadInfoAdListener listener); //加载广告

    void loadInfoAd(Activity activity, int adslotId, @NonNull LoadInfoAdListener listener); //加载广告

    void loadInfoAd(Activity activity, int adslotId, String userId,@NonNull LoadInfoAdListener listener); //加载广告

    /**
     * Gets either a list of loaded ads or an error text, besides the FoxListener callbacks.
     */
    interface LoadInfoAdListener extends FoxListener {

        void onError(String error);

        void infoAdSuccess(List<IFoxTempletInfoFeedAd> infoFeedAds);
    }

}
