/*
 * Carries out the page's bridge calls in one of two modes, fixed by the constructor. With an Ad,
 * it drives the Ad's dialogs and web views, picking the view by the caller's position. With a
 * PopupActivityController, it forwards the popup calls and ignores the rest. Exactly one of mAd
 * and mController is set, and every method that uses the controller checks it first.
 */
package com.selbevia.midunovel.nativead;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.nativead.jsbridgeimpl.interfaces.H5CallBack;

import org.json.JSONObject;

/**
 * The page's bridge calls, carried out on its Ad: the popup ("modal") of more benefits is the
 * reward dialog, "my prizes" the prize dialog, a landing page or another activity opens in the
 * calling page. The URLs come in the call's "url". With a PopupActivityController instead of an
 * Ad, the popup itself shows, closes and opens the pages.
 */
public class H5CallBackImpl implements H5CallBack {
    private Ad mAd;
    private PopupActivityController mController;

    public H5CallBackImpl(Ad ad) {
        mAd = ad;
    }

    public H5CallBackImpl(PopupActivityController controller) {
        mController = controller;
    }

    @Override
    public void modalClose(int position, JSONObject params) {
        // The controller is checked first because mAd is null in controller mode and is
        // dereferenced below without a check.
        if (mController != null) {
            mController.popupClose();
            return;
        }
        if (mAd.getRewardDialog() != null && mAd.getRewardDialog().isShow()) {
            mAd.getRewardDialog().dismiss();
        }
        setRewardShow(false);
    }

    @Override
    public void modalShow(int position, JSONObject params) {
        if (mController != null) {
            mController.popupShow();
            return;
        }
        AdWebView rewardWebView = mAd.getRewardWebView();
        if (rewardWebView == null || mAd.getRewardDialog() == null) {
            return;
        }
        // optString returns an empty string for a missing key, and isEmpty treats that as no URL.
        String url = params.optString("url");
        if (!FoxBaseCommonUtils.isEmpty(url)) {
            rewardWebView.loadUrl(url);
        } else if (rewardWebView.getUrl() == null) {
            rewardWebView.loadUrl(mAd.getMoreEngineUrl());
        }
        // The Ad's reward flag is set before the dialog shows.
        setRewardShow(true);
        mAd.getRewardDialog().show();
    }

    /**
     * Loads the reward page, its own or the more-benefits one, before a modalShow shows it.
     */
    @Override
    public void initRewardWebView(int position, JSONObject params) {
        // Does nothing in controller mode.
        if (mAd == null || mAd.getRewardWebView() == null) {
            return;
        }
        String url = params.optString("url");
        mAd.getRewardWebView().loadUrl(FoxBaseCommonUtils.isEmpty(url) ? mAd.getMoreEngineUrl() : url);
    }

    @Override
    public void btnClick(int position, JSONObject params) {
        // Handled exactly like jump2Land, so the page's url decides what happens.
        jump2Land(position, params);
    }

    @Override
    public void imgClick(int position, JSONObject params) {
        jump2Land(position, params);
    }

    /**
     * No tries are left on this activity: more benefits are offered instead.
     */
    @Override
    public void hasNoTimes(int position, JSONObject params) {
        if (mAd != null) {
            // An empty object means no URL, so modalShow keeps the loaded reward page or loads the
            // more-benefits one.
            modalShow(position, new JSONObject());
        }
    }

    /**
     * The page runs the task itself.
     */
    @Override
    public void userStartBtn(int position, JSONObject params) {
    }

    @Override
    public void jump2Land(int position, JSONObject params) {
        String url = params.optString("url");
        // A missing URL ends the call in both modes.
        if (FoxBaseCommonUtils.isEmpty(url)) {
            return;
        }
        if (mController != null) {
            mController.jump2Land(url);
            return;
        }
        AdWebView webView = getWebView(position);
        if (webView != null) {
            // Marked before loading, so the Ad already knows a landing page is open;
            // AdWebViewClient clears the mark when a finished page has no history behind it.
            setLandPageShow(true);
            webView.loadUrl(url);
        }
    }

    @Override
    public void myPrize(int position, JSONObject params) {
        String url = params.optString("url");
        // The controller gets the URL even when it is empty.
        if (mController != null) {
            mController.openMyPrize(url);
            return;
        }
        // The prize dialog must be an AdMyPrizeDialog, or the cast below throws.
        if (mAd.getMyPrizeDialog() != null && !FoxBaseCommonUtils.isEmpty(url)) {
            ((AdMyPrizeDialog) mAd.getMyPrizeDialog()).loadUrl(url);
            mAd.getMyPrizeDialog().show();
        }
    }

    @Override
    public void changeActivity(int position, JSONObject params) {
        String url = params.optString("url");
        AdWebView webView = mAd != null ? getWebView(position) : null;
        if (webView != null && !FoxBaseCommonUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void setRewardShow(boolean show) {
        if (mAd != null) {
            mAd.setRewadShow(show);
        }
    }

    @Override
    public void setLandPageShow(boolean show) {
        if (mAd != null) {
            mAd.setLandPageShow(show);
        }
    }

    private AdWebView getWebView(int position) {
        if (mAd == null) {
            return null;
        }
        // Any position other than the activity and reward types, 0 included, maps to the insert
        // web view.
        switch (position) {
            case Ad.DIALOG_AD_TYPE_ACTIVITY:
                return mAd.getActivityWebView();
            case Ad.DIALOG_AD_TYPE_REWARD:
                return mAd.getRewardWebView();
            default:
                return mAd.getInsertWebView();
        }
    }
}
