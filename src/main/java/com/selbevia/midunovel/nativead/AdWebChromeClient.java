/*
 * Web chrome client that mirrors page-load progress in the progress bar of the ad's reward dialog.
 * If the Ad or its reward dialog is null, no progress bar is found and progress updates change
 * nothing.
 */
package com.selbevia.midunovel.nativead;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selbevia.midunovel.base.util.FoxBaseBarUtils;

/**
 * 网页加载进度显示
 */
class AdWebChromeClient extends WebChromeClient {
    private static final String TAG = AdWebChromeClient.class.getSimpleName();
    private ProgressBar mProgressBar;
    private Ad mAd;

    protected AdWebChromeClient(Ad ad) {
        this.mAd = ad;
        if (this.mAd == null || this.mAd.getRewardDialog() == null) {
            return;
        }
        mProgressBar = this.mAd.getRewardDialog().findViewById(R.id.progressBar);
        if (mProgressBar!=null){
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mProgressBar.getLayoutParams();
            // The top margin equals the status bar height, so the bar lines up with the web view,
            // which is pushed down by the same amount.
            layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
            mProgressBar.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mProgressBar != null) {
            mProgressBar.setProgress(newProgress);
            // Example: progress 97 keeps the bar visible, while 98 or more hides it. A value below
            // 0 updates the bar's progress but leaves its visibility as it was.
            if (newProgress >= 0 && newProgress < 98) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            if (newProgress >= 98) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

    }

}
