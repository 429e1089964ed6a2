/*
 * Declares the contract for a text-link ad holder: it takes app credentials, loads an ad for a
 * slot id and reports the result through a listener, with a destroy hook and a message entry point
 * keyed by an int code.
 */
package com.selbevia.midunovel.view.interfaces;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.holder.FoxTextLintAd;

public interface FoxTextLinkHolder {

    void setConfigInfo(String appKey, String appSecret);

    void setMessage(int what, String message);

    void destroy();

    /**
     * Every overload needs a non-null listener; they differ only in whether an Activity and a
     * userId are also passed.
     */
    void loadInfoAd(int adslotId, @NonNull FoxTextLinkHolder.LoadInfoAdListener listener);

    void loadInfoAd(int adslotId, String userId, @NonNull FoxTextLinkHolder.LoadInfoAdListener listener);

    void loadInfoAd(Activity activity, int adslotId, @NonNull FoxTextLinkHolder.LoadInfoAdListener listener);

    void loadInfoAd(Activity activity, int adslotId, String userId, @NonNull FoxTextLinkHolder.LoadInfoAdListener listener);

    /**
     * Callback for every loadInfoAd overload; it gets either an error message or the loaded
     * FoxTextLintAd.
     */
    interface LoadInfoAdListener extends FoxListener {
        void onError(String msg);

        void infoAdSuccess(FoxTextLintAd foxTextLintAd);
    }
}
