/*
 * Overlays a transparent, full-screen FloatWebView on the activity's content frame and places
 * native touch targets over the regions the page reports, so a tap reaches the ad only where the
 * page asks for one. init must run before any other call; show then adds the web view and loads
 * mUrl. The page calls back through eventListener with percentage rectangles for an entrance and a
 * close button, plus a JSON click payload whose activity URL is fetched into data. A tap on the
 * entrance view posts to mReportUrl and opens either FoxActivity or an in-app popup web view.
 * goBack and destroy unwind that popup, and hide detaches every overlay view.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selbevia.midunovel.base.data.FoxFloatWebActivityBean;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.FoxBaseScreenUtils;
import com.selbevia.midunovel.base.util.xpopup.XPopup;
import com.selbevia.midunovel.base.util.xpopup.core.BasePopupView;
import com.selbevia.midunovel.base.util.xpopup.interfaces.XPopupCallback;
import com.selbevia.midunovel.nativead.AdWebView;
import com.selbevia.midunovel.nativead.util.TuiaUtil;
import com.selbevia.midunovel.view.bean.FloatWebBean;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

public class FloatingWebAd {

    /**
     * Set by init and null before it; every listener callback posts its work through this
     * activity's UI thread.
     */
    private Activity mActivity;
    private String mUrl;
    private FloatWebView floatWebView;
    private View touchView;
    private View closeTouchView;
    /**
     * The android.R.id.content frame. Every overlay view is added here, and its current width and
     * height turn the page's percentages into pixels.
     */
    private ViewGroup rootView;

    /**
     * Keeps show from adding the web view twice, and keeps hide from removing one that was never
     * attached.
     */
    private boolean webViewShowing = false;
    private boolean touchAreShowing = false;
    private boolean webViewActivityShowing = false;

    private AdWebView mWebView;
    private BasePopupView mActivityDialog;
    /**
     * Filled only when the activity-URL request returns a non-empty activity URL. jumpToActivity
     * does nothing while this is null.
     */
    private FoxFloatWebActivityBean.DataBean data;

    /**
     * Used as the preference key for the slot id, and passed on to FoxActivity and
     * PopupActivityDialog.
     */
    private String mKey;
    private String mAdslotId;
    /**
     * Click-report URL taken from the page's click payload. Entrance taps are ignored while it is
     * empty.
     */
    private String mReportUrl;

    private boolean mUseSysActionBar;


    /**
     * Only stores the key. rootView and floatWebView stay null until init runs.
     */
    public FloatingWebAd(String key) {
        this.mKey = key;
    }

    /**
     * 接受 adslotId 的初始化
     */
    public void init(Activity activity, int adSlotId, String url) {
        // Passes false, so this overload never shows or hides the action bar.
        init(activity, adSlotId, url, false);
    }

    /**
     * 接受 adslotId 的初始化 是否允许系统标题栏随悬浮广告显示和消失
     *
     * @param activity     引用
     * @param adSlotId     广告位id
     * @param url          悬浮广告加载web地址
     * @param useSystemBar 是否允许系统标题栏随悬浮广告显示和消失
     */
    public void init(Activity activity, int adSlotId, String url, boolean useSystemBar) {
        this.mActivity = activity;
        this.mAdslotId = String.valueOf(adSlotId);
        this.mUrl = url;
        this.mUseSysActionBar = useSystemBar;

        rootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);

        // webView
        floatWebView = new FloatWebView(activity);
        // The listener is the only path from page calls back into this class. Bridge calls arrive
        // off the UI thread, which is why each handler posts its view work with runOnUiThread.
        floatWebView.setOnEventListener(eventListener);
    }

    private FloatWebView.OnEventListener eventListener =
            new FloatWebView.OnEventListener() {
                @Override
                public void reportEntrancePosition(String info) {

                    FoxBaseLogger.jLog().v("entrance area info=" + info);
                    try {
                        // Malformed JSON throws and is caught below. JSON that parses to null
                        // stops here, leaving any existing touch view unchanged.
                        FloatWebBean.AreaInfo areaInfo = FoxGsonUtil.GsonToBean(info, FloatWebBean.AreaInfo.class);
                        if(areaInfo == null){
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drawing must happen on the UI thread because it adds views to
                                // rootView.
                                initAndDrawTouchView(areaInfo.getLeft(), areaInfo.getTop(), areaInfo.getWidth(), areaInfo.getHeight());
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void reportClosePosition(String info) {

                    FoxBaseLogger.jLog().v("close area info=" + info);
                    try {
                        FloatWebBean.AreaInfo areaInfo = FoxGsonUtil.GsonToBean(info, FloatWebBean.AreaInfo.class);
                        if(areaInfo == null){
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initAndDrawCloseTouchView(areaInfo.getLeft(), areaInfo.getTop(), areaInfo.getWidth(), areaInfo.getHeight());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void reportEntranceData(String info) {
                    FoxBaseLogger.jLog().v("click data info=" + info);
                    try {
                        FloatWebBean.ClickInfo clickInfo = FoxGsonUtil.GsonToBean(info, FloatWebBean.ClickInfo.class);
                        if(clickInfo == null){
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The report URL and the fetched activity data are the two inputs
                                // jumpToActivity needs. Both are set from this one payload.
                                mReportUrl = clickInfo.getReportClickUrl();
                                getActualActivityUrl(clickInfo.getGetActivityUrl());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void close() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides everything first, then drops the view references. The null
                            // checks in hide keep any later hide or destroy call harmless.
                            FloatingWebAd.this.hide();
                            FloatingWebAd.this.floatWebView = null;
                            FloatingWebAd.this.touchView = null;
                            FloatingWebAd.this.closeTouchView = null;
                        }
                    });
                }

                @Override
                public void closeViewHide() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes only the close target; the web view and the entrance view
                            // stay in place.
                            if (null != closeTouchView) {
                                rootView.removeView(closeTouchView);
                                closeTouchView = null;
                            }
                        }
                    });
                }
            };

    /**
     * Issues an asynchronous GET and stores the parsed data only on success with a non-empty
     * activity URL. A null bean, an empty URL, a parse exception or a request error all leave the
     * previous data untouched and only log.
     */
    private void getActualActivityUrl(String url) {
        FoxBaseLogger.jLog().v("getActivityUrl:" + url);

        OkGo.get(url)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response != null && response.body() != null) {
                            try {
                                FoxFloatWebActivityBean foxFloatWebActivityBean = FoxGsonUtil.GsonToBean(response.body(), FoxFloatWebActivityBean.class);
                                if (foxFloatWebActivityBean == null
                                        || TextUtils.isEmpty(foxFloatWebActivityBean.getData().getActivityUrl())){
                                    return;
                                }
                                data = foxFloatWebActivityBean.getData();
                            } catch (Exception error) {
                                FoxBaseLogger.jLog().e("parse FoxFloatWebActivityBean error!");
                            }
                        } else {
                            FoxBaseLogger.jLog().e("getActivityUrl return error!");
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        FoxBaseLogger.jLog().e("getActivityUrl request error:" + response.message());
                    }
                });
    }

    /**
     * Converts the page's percentages into pixels relative to rootView and casts them to int. For
     * example, on a 1080x1920 root, left 10, top 80, width 30 and height 10 give margins of 108
     * and 1536 and a size of 324x192.
     */
    private void initAndDrawTouchView(float left, float top, float width, float height) {
        // A repeated report replaces the previous entrance view instead of stacking a second one.
        if (null != touchView) {
            rootView.removeView(touchView);
        }

        // Shows the action bar when the entrance appears; this has no effect unless
        // mUseSysActionBar is set.
        setSystemUIVisible(true);

        int lPx = (int) (rootView.getWidth() * left * 0.01);
        int tPx = (int) (rootView.getHeight() * top * 0.01);
        int wPx = (int) (rootView.getWidth() * width * 0.01);
        int hPx = (int) (rootView.getHeight() * height * 0.01);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wPx, hPx);
        params.setMargins(lPx, tPx, 0, 0);
        touchView = new View(mActivity);
        touchView.setBackgroundColor(Color.TRANSPARENT);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP. Returning true for every action claims the whole
                // gesture, so the web view below never sees taps in this area.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 跳转到真实的活动页面
                    jumpToActivity();

                    // After a tap the entrance counts as used, the action bar is hidden and the
                    // activity page is marked as showing.
                    touchAreShowing = false;
                    setSystemUIVisible(false);
                    webViewActivityShowing = true;
                }
                return true;
            }
        });
        rootView.addView(touchView, params);
        touchAreShowing = true;
        webViewActivityShowing = false;
    }

    private void initAndDrawCloseTouchView(float left, float top, float width, float height) {
        if (null != closeTouchView) {
            rootView.removeView(closeTouchView);
        }

        // Uses the same percentage-to-pixel conversion as the entrance view, measured against the
        // same rootView size.
        int lPx = (int) (rootView.getWidth() * left * 0.01);
        int tPx = (int) (rootView.getHeight() * top * 0.01);
        int wPx = (int) (rootView.getWidth() * width * 0.01);
        int hPx = (int) (rootView.getHeight() * height * 0.01);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wPx, hPx);
        params.setMargins(lPx, tPx, 0, 0);
        closeTouchView = new View(mActivity);
        closeTouchView.setBackgroundResource(R.drawable.icon_close);
        closeTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // hide removes the web view and the overlays. tagOnClick(2) then tells the
                    // page that its close button was pressed.
                    hide();
                    floatWebView.tagOnClick(2);

                    setSystemUIVisible(true);
                }
                return true;
            }
        });
        rootView.addView(closeTouchView, params);
    }


    /**
     * 初始化webView的时候可以根据需要设置系统actionBar隐藏与显示
     */
    private void setSystemUIVisible(boolean visible) {

        // Nothing happens before init or when the caller did not opt in to action-bar toggling.
        if (null == mActivity || !mUseSysActionBar) {
            return;
        }

        // Only an AppCompatActivity's support action bar is toggled; other activity types are left
        // alone.
        if (mActivity instanceof AppCompatActivity) {
            try {
                ActionBar actionBar = ((AppCompatActivity) mActivity).getSupportActionBar();
                if (null != actionBar) {
                    if (visible) {
                        ((AppCompatActivity) mActivity).getSupportActionBar().show();
                    } else {
                        ((AppCompatActivity) mActivity).getSupportActionBar().hide();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void jumpToActivity() {

        // A tap that lands before the activity-URL request has completed does nothing, and no
        // click report is sent.
        if (data == null
                || TextUtils.isEmpty(mReportUrl)) {
            return;
        }

        // 通知服务端已经点击
        OkGo.post(mReportUrl)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });


        String url = data.getActivityUrl();

        FoxBaseLogger.jLog().v("悬浮升级真实活动页：" + url);

        // Mark 1 opens FoxActivity and mark 2 opens the popup. Any other value opens nothing,
        // although the click has already been reported.
        if (data.getActivityMark() == 1) {

            openFoxActivity(url);

        } else if (data.getActivityMark() == 2) {

            openNativeActivity(url);
        }
    }

    /**
     * 打开狐狸web
     * @param url
     */
    private void openFoxActivity(String url) {
        FoxBaseLogger.jLog().d("——>openFoxActivity:url->" + url);
        //保存悬浮广告位id
        if (!TextUtils.isEmpty(mKey)) {
            // Stores the slot id under mKey so it can be read back by that key after FoxActivity
            // starts.
            FoxBaseSPUtils.getInstance().setString(mKey, mAdslotId);
        }

        FoxActivity.starActivity(mActivity, mKey, url, Constants.BUNDLE_KEY_FROM_FOXFLOATWEB);
    }

    private void openNativeActivity(String url) {

        // The dialog is built once and reused while it exists. onDismiss clears it, so the next
        // open builds a fresh dialog and web view.
        if (mActivityDialog == null) {
            // Back presses and outside touches do not dismiss the popup; goBack is the path that
            // closes it.
            mActivityDialog = new XPopup.Builder(mActivity)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoDismiss(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .setPopupCallback(new XPopupCallback() {
                        @Override
                        public void onShow() {
                            // Reapplies match-parent size each time the popup is shown; any
                            // failure here is swallowed.
                            try {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                );
                                if (null != mActivityDialog) {
                                    mActivityDialog.setLayoutParams(params);
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onDismiss() {
                            if (floatWebView != null) {
                                // Lets touches fall through the floating web view again once the
                                // popup closes.
                                floatWebView.setConsume(false);
                            }
                            mActivityDialog = null;
                        }
                    }).asCustom(new PopupActivityDialog(mActivity, mAdslotId, mKey, url));
            ((PopupActivityDialog) mActivityDialog).setBackVisibility(false);
            ((PopupActivityDialog) mActivityDialog).setProgressBarVisibility(false);
            resetDialogSize();
            this.mWebView = ((PopupActivityDialog) mActivityDialog).getWebView();
            // The new popup has a live web view, so the destroy guard is reset for it.
            isDestroyed = false;
        }
        mActivityDialog.show();
    }

    /**
     * Sizes the popup content to the whole screen in the current orientation. On a 1080x2340
     * screen that is 1080x2340 in portrait and 2340x1080 in landscape.
     */
    private void resetDialogSize() {
        try {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            mActivityDialog.setLayoutParams(params);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                    mActivityDialog.getPopupContentView().getLayoutParams();
            if (FoxBaseScreenUtils.isPortrait()) {
                layoutParams.width = TuiaUtil.getScreenShortSide();
                layoutParams.height = TuiaUtil.getScreenLongSide();
            } else {
                layoutParams.width = TuiaUtil.getScreenLongSide();
                layoutParams.height = TuiaUtil.getScreenShortSide();
            }

            mActivityDialog.getPopupContentView().setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps destroyActivityWeb from running twice on the same popup web view across goBack and
     * destroy.
     */
    private boolean isDestroyed = false;

    /**
     * Blanks the page and clears history, clears out the web view's parent, and then destroys the
     * web view.
     */
    private void destroyActivityWeb() {


        if (mWebView != null) {
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeAllViews();
            }
            mWebView.destroy();
            isDestroyed = true;
        }
    }

    /**
     * Returns true when it handled the back press, either by stepping back in web history or by
     * closing the popup. Returns false when no popup is showing, leaving the press to the caller.
     */
    public boolean goBack() {

        if (webViewActivityShowing) {
            webViewActivityShowing = false;
        }

        if (mActivityDialog != null && mActivityDialog.isShow()) {

            if (mWebView != null && mWebView.canGoBack()) {

                mWebView.goBack();
                return true;
            } else {

                if (!isDestroyed) {
                    destroyActivityWeb();
                }

                mActivityDialog.dismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the web view only once, but reloads mUrl on every call.
     */
    public void show() {
        if (!webViewShowing) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            rootView.addView(floatWebView, params);
            webViewShowing = true;
        }
        floatWebView.loadUrl(mUrl);
    }

    /**
     * Loads about:blank before detaching so the page stops running. The touch-view references are
     * kept, so a repeat call simply removes them again.
     */
    public void hide() {
        if (null != floatWebView && webViewShowing) {
            floatWebView.loadUrl("about:blank");
            rootView.removeView(floatWebView);
            webViewShowing = false;
        }
        if (null != touchView) {
            rootView.removeView(touchView);
            touchAreShowing = false;
        }
        if (null != closeTouchView) {
            rootView.removeView(closeTouchView);
        }

        if (webViewActivityShowing) {
            webViewActivityShowing = false;
        }
    }

    /**
     * Tears down a visible popup first, then removes the floating overlays through hide.
     */
    public void destroy() {
        if (mActivityDialog != null && mActivityDialog.isShow()) {
            if (!isDestroyed) {
                destroyActivityWeb();
            }
            mActivityDialog.dismiss();
        }
        hide();
    }
}
