/*
 * Contract for loading a text-link ad. Credentials come through setConfigInfo, and four loadInfoAd
 * overloads differ by an optional activity and userId. sendMessage forwards events, and destroy
 * releases the ad.
 */
package com.selbevia.midunovel.view.interfaces;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.holder.FoxTextLintAd;

public interface FoxTextLinkHolder {


    void setConfigInfo(String appKey, String appSecret);
    void sendMessage(int eventType, String message);

    /**
     * FoxTextLinkHolderImpl calls infoAdSuccess with the filled ad on success. On failure it calls
     * onError and then onFailedToReceiveAd.
     */
    interface LoadInfoAdListener extends FoxListener {
        void onError(String message);

        void infoAdSuccess(FoxTextLintAd infoAd);
    }


    void loadInfoAd(int adslotId, @NonNull LoadInfoAdListener listener);

    void loadInfoAd(int adslotId,  String userId, @NonNull LoadInfoAdListener listener);

    void loadInfoAd(Activity activity, int adslotId, @NonNull LoadInfoAdListener listener);
    void loadInfoAd(Activity activity, int adslotId, String userId, @NonNull LoadInfoAdListener listener);

    void destroy();


}
