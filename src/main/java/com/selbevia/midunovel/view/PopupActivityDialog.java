/*
 * Shows a full-screen popup holding an AdWebView for an activity page, with a back image and a
 * progress bar placed below the status bar. The constructor builds every view at once, so the web
 * view exists before show(); show() then loads the stored URL and hands over to the base popup.
 * The web view client gets an H5CallBackImpl built with this dialog as its
 * PopupActivityController, whose popupClose, jump2Land and openMyPrize methods the dialog
 * implements. A landing-page jump opens FoxActivity with the stored key and leaves the dialog
 * itself as it is.
 */
package com.selbevia.midunovel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selbevia.midunovel.base.util.FoxBaseBarUtils;
import com.selbevia.midunovel.base.util.xpopup.core.BasePopupView;
import com.selbevia.midunovel.base.util.xpopup.impl.FullScreenPopupView;
import com.selbevia.midunovel.nativead.AdWebView;
import com.selbevia.midunovel.nativead.AdWebViewClient;
import com.selbevia.midunovel.nativead.H5CallBackImpl;
import com.selbevia.midunovel.nativead.PopupActivityController;
import com.selbevia.midunovel.nativead.WebViewCallBackImpl;
import com.selbevia.midunovel.view.video.Constants;

/**
 * The only constructor takes a key and URL besides the context, so the lint check for the standard
 * View constructors is silenced.
 */
@SuppressLint("ViewConstructor")
public class PopupActivityDialog extends FullScreenPopupView implements PopupActivityController {

    private ImageView backIv;
    private ProgressBar progressBar;
    private AdWebView webView;
    private String activityUrl;
    private String mKey;
    private Activity mActivity;

    /**
     * The activity, key and URL are stored before initView runs; the URL is only kept here and is
     * first loaded by show().
     */
    public PopupActivityDialog(@NonNull Activity context,String key,String url) {
        super(context);
        mActivity = context;
        mKey = key;
        activityUrl = url;
        initView(context);
    }

    @Override
    protected int getImplLayoutId() {
        // The layout must contain popup_web_back, popup_web_progress and popup_web_container,
        // since initView looks up all three and uses the progress bar and container without a null
        // check.
        return com.selbevia.midunovel.nativead.R.layout.dialog_popup_activity;
    }

    private void initView(Activity activity) {
        backIv = findViewById(com.selbevia.midunovel.nativead.R.id.popup_web_back);
        progressBar = findViewById(com.selbevia.midunovel.nativead.R.id.popup_web_progress);
        // 设置状态栏高度
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        // The cast above needs the progress bar's parent in the layout to be a FrameLayout; the
        // top margin of the status bar height keeps the bar from sitting under the status bar in
        // this full-screen popup.
        layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
        progressBar.setLayoutParams(layoutParams);

        FrameLayout container = findViewById(com.selbevia.midunovel.nativead.R.id.popup_web_container);
        // The web view is created in code with the activity as its context and is only attached to
        // the container at the end of initView.
        webView = new AdWebView(activity);
        webView.setHorizontalScrollBarEnabled(false);
        // WebViewProgress
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Once the bar is GONE, later progress is ignored, so the bar stays hidden after
                // reaching 98 or after setProgressBarVisibility(false), even if jump() loads
                // another page.
                if (progressBar.getVisibility() == View.GONE) {
                    return;
                }
                progressBar.setProgress(newProgress);
                // Progress 0 to 97 keeps the bar visible and 98 or more hides it; e.g. 50 shows
                // the bar at 50, then 98 hides it for good.
                if (newProgress >= 0 && newProgress < 98) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (newProgress >= 98) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // The client gets the web view plus two callbacks, and only the H5 callback is given this
        // dialog as its controller.
        H5CallBackImpl h5CallBack = new H5CallBackImpl(this);
        WebViewCallBackImpl webViewCallBack = new WebViewCallBackImpl();
        AdWebViewClient adWebViewClient = new AdWebViewClient(webView, webViewCallBack, h5CallBack);
        webView.setWebViewClient(adWebViewClient);

        container.addView(webView);
    }

    /**
     * Loads the new URL in this same web view, unlike jump2Land, which opens a separate
     * FoxActivity.
     */
    public void jump(String url){
        if(webView != null){
            webView.loadUrl(url);
        }
    }


    public AdWebView getWebView(){
        return webView;
    }

    public void setBackVisibility(boolean visible) {
        backIv.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setProgressBarVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }



    /**
     * The stored URL is loaded on every call, so showing the dialog again reloads the activity
     * page.
     */
    @Override
    public BasePopupView show() {
        if (webView != null) {
            webView.loadUrl(activityUrl);
        }
        return super.show();
    }

    @Override
    public void popupShow() {

    }

    @Override
    public void popupClose() {
        // The controller's close request only dismisses the popup.
        dismiss();
    }

    /**
     * 活动页内跳转
     * @param url
     */
    @Override
    public void jump2Land(String url){
        // Passes the key given at construction and the floating-web origin code (8) to
        // FoxActivity.
        FoxActivity.starActivity(mActivity, mKey, url, Constants.BUNDLE_KEY_FROM_FOXFLOATWEB);
    };

    /**
     * 打开我的奖品列表
     */
    @Override
    public void openMyPrize(String url){

    };
}
