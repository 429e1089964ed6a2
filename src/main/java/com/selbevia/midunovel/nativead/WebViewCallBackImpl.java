/*
 * Acts on an Ad's dialogs and exposure when built with one; the no-argument form makes both
 * methods return without effect.
 */
package com.selbevia.midunovel.nativead;

import android.webkit.WebView;

import com.selbevia.midunovel.nativead.jsbridgeimpl.interfaces.WebViewCallBack;

/**
 * What an ad page reports to its Ad: "close" closes its layer, and the first finished activity
 * page is the ad's exposure. Without an Ad (a popup's page) nothing is reported.
 */
public class WebViewCallBackImpl implements WebViewCallBack {
    private Ad mAd;

    public WebViewCallBackImpl() {
    }

    public WebViewCallBackImpl(Ad ad) {
        mAd = ad;
    }

    @Override
    public void close(int position) {
        if (mAd == null) {
            return;
        }
        // Only the activity and reward positions close a dialog; any other position does nothing.
        if (position == Ad.DIALOG_AD_TYPE_ACTIVITY && mAd.getActivityDialog() != null) {
            mAd.getActivityDialog().dismiss();
        } else if (position == Ad.DIALOG_AD_TYPE_REWARD && mAd.getRewardDialog() != null) {
            mAd.getRewardDialog().dismiss();
        }
    }

    @Override
    public void onPageFinished(WebView view, int progress) {
        // The view is compared by identity with the Ad's views, so the reward view never triggers
        // this. adExposed is called on every finished page of those views while the Ad has data.
        if (mAd != null && mAd.getData() != null
                && (view == mAd.getActivityWebView() || view == mAd.getInsertWebView())) {
            mAd.adExposed();
        }
    }
}
