/*
 * Overlays a web-driven floating ad on the activity's content view and turns areas reported by the
 * page into tap zones drawn above it. init must run first: it captures the content root and
 * creates the FloatWebView, whose listener callbacks parse JSON from the page and, on the UI
 * thread, place an entrance zone and a close zone sized as percentages of the root. When the page
 * reports click data, an asynchronous request fetches the landing-page details. Tapping the
 * entrance zone then reports the click, at most once while the shared is_clicked flag is set, and
 * opens that page either in FoxActivity or in a popup dialog inside the window. Host code drives
 * show, hide, goBack and destroy, and the showing flags coordinate those calls.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.graphics.Color;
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
import com.selbevia.midunovel.view.holder.FoxFloatingWebHolderImpl;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

public class FloatingWebAd {
    /**
     * Set by init; every view operation below depends on these two, so no other method may run
     * before init.
     */
    private Activity mActivity;
    private ViewGroup rootView;

    /**
     * Created in init and set to null by the close callback, so after a page-initiated close a new
     * init is needed before show can run again.
     */
    private FloatWebView floatWebView;
    /**
     * Entrance tap zone and close tap zone; each is replaced rather than stacked when the page
     * reports a new position.
     */
    private View touchView;
    private View closeTouchView;
    /**
     * Created lazily by openNativeActivity and reset to null in its onDismiss callback, so each
     * dismissal leads to a fresh dialog next time.
     */
    private BasePopupView mActivityDialog;
    private AdWebView mWebView;

    /**
     * mKey is passed to FoxActivity and also used as the shared-preferences key that stores the ad
     * slot id.
     */
    private String mUrl, mKey;
    private boolean mUseSysActionBar;
    //是否正在显示悬浮面板
    private boolean webViewShowing = false;
    //是否正在显示热区面板
    private boolean touchAreShowing = false;
    //是否唤起了详情页
    private boolean webViewActivityShowing = false;

    //当前广告id
    private String mAdslotId;

    /**
     * An empty key is allowed; openFoxActivity then skips the preference write but still passes
     * the key on.
     */
    public FloatingWebAd(String key) {
        this.mKey = key;
    }

    /**
     * Passes false for useSysActionBar, so setSystemUIVisible never touches the action bar for
     * this form.
     */
    public void init(Activity activity, int adSlotId, String url) {
        init(activity, adSlotId, url, false);
    }

    /**
     * 初始化悬浮广告
     *
     * @param activity        上下文
     * @param adSlotId        广告位id
     * @param url             悬浮页url,由调用方自行提供
     * @param useSysActionBar 是否随热区显示/隐藏系统ActionBar
     */
    public void init(Activity activity, int adSlotId, String url, boolean useSysActionBar) {
        this.mActivity = activity;
        mAdslotId = String.valueOf(adSlotId);
        this.mUrl = url;
        this.mUseSysActionBar = useSysActionBar;
        // android.R.id.content is the frame holding the activity's layout; overlays added to it as
        // later children draw above that layout.
        rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        floatWebView = new FloatWebView(activity);
        // The listener must be attached before show loads the page, because every position and
        // click report arrives through it.
        floatWebView.setOnEventListener(eventListener);
    }

    /**
     * 悬浮内部事件接口
     */
    private FloatWebView.OnEventListener eventListener = new FloatWebView.OnEventListener() {

        // A null parse result or a parse exception is ignored; the drawing is posted with
        // runOnUiThread so view changes happen on the UI thread whichever thread delivers the
        // report.
        @Override
        public void reportEntrancePosition(String data) {
            FoxBaseLogger.jLog().v("entrance area info=" + data);
            try {
                final FloatWebBean.AreaInfo info = FoxGsonUtil.GsonToBean(data, FloatWebBean.AreaInfo.class);
                if (info == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initAndDrawTouchView(info.getLeft(), info.getTop(), info.getWidth(), info.getHeight());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same handling as the entrance report, but for the close zone.
        @Override
        public void reportClosePosition(String data) {
            FoxBaseLogger.jLog().v("close area info=" + data);
            try {
                final FloatWebBean.AreaInfo info = FoxGsonUtil.GsonToBean(data, FloatWebBean.AreaInfo.class);
                if (info == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initAndDrawCloseTouchView(info.getLeft(), info.getTop(), info.getWidth(), info.getHeight());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stores the click-report URL and starts the landing-page fetch; until that fetch
        // succeeds, data stays null and taps on the entrance zone open nothing.
        @Override
        public void reportEntranceData(String data) {
            FoxBaseLogger.jLog().v("click data info=" + data);
            try {
                final FloatWebBean.ClickInfo info = FoxGsonUtil.GsonToBean(data, FloatWebBean.ClickInfo.class);
                if (info == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReportUrl = info.getReportClickUrl();
                        getActualActivityUrl(info.getGetActivityUrl());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Hides every overlay, then drops the view references so they are not reused.
        @Override
        public void close() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hide();//移除广告热区
                    floatWebView = null;
                    touchView = null;
                    closeTouchView = null;
                }
            });
        }

        // Removes only the close zone and leaves the floating page and entrance zone in place.
        @Override
        public void closeViewHide() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (closeTouchView != null) {
                        rootView.removeView(closeTouchView);
                        closeTouchView = null;
                    }
                }
            });
        }
    };

    /**
     * 上报点击url
     */
    private String mReportUrl;
    /**
     * Landing-page details from the last successful fetch; jumpToActivity reads its URL and mark.
     */
    private FoxFloatWebActivityBean.DataBean data;

    /**
     * Asynchronous GET; any earlier data is kept when the body is empty, the activity URL is empty
     * or parsing throws, including when the data object itself is absent.
     */
    private void getActualActivityUrl(String url) {
        FoxBaseLogger.jLog().v("getActivityUrl:" + url);
        OkGo.get(url).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response == null || response.body() == null) {
                    FoxBaseLogger.jLog().e("getActivityUrl return error!");
                    return;
                }
                try {
                    FoxFloatWebActivityBean bean = FoxGsonUtil.GsonToBean(response.body(), FoxFloatWebActivityBean.class);
                    if (bean == null || TextUtils.isEmpty(bean.getData().getActivityUrl())) {
                        return;
                    }
                    data = bean.getData();
                } catch (Exception e) {
                    FoxBaseLogger.jLog().e("parse FoxFloatWebActivityBean error!");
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
     * 初始化并绘制热感应区（WebViewActivity）
     */
    private void initAndDrawTouchView(float left, float top, float width, float height) {
        // Removing the old zone first keeps repeated position reports from piling up overlapping
        // views.
        if (touchView != null) {
            rootView.removeView(touchView);
        }
        setSystemUIVisible(true);
        // Inputs are percentages of the root size. Example: a 1080x1920 root with left 10, top 50,
        // width 30, height 5 gives margins 108 and 960 and a 324x96 zone.
        int calLeft = (int) ((rootView.getWidth() * left) * 0.01);
        int calTop = (int) ((rootView.getHeight() * top) * 0.01);
        int calWidth = (int) ((rootView.getWidth() * width) * 0.01);
        int calHeight = (int) ((rootView.getHeight() * height) * 0.01);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calWidth, calHeight);
        params.setMargins(calLeft, calTop, 0, 0);
        touchView = new View(mActivity);
        touchView.setBackgroundColor(Color.TRANSPARENT);
        // Returning true consumes every touch so nothing beneath receives it; action runs only on
        // ACTION_UP. The flags change even when jumpToActivity returns early for missing data.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    jumpToActivity();
                    //热区标记为未显示
                    touchAreShowing = false;
                    setSystemUIVisible(false);
                    webViewActivityShowing = true;
                }
                return true;
            }
        });
        rootView.addView(touchView, params);
        // Marks the zone as visible and clears any earlier detail-page state.
        touchAreShowing = true;
        webViewActivityShowing = false;
    }

    /**
     * 初始化并绘制热感应区（关闭广告）
     */
    private void initAndDrawCloseTouchView(float left, float top, float width, float height) {
        // Uses the same percentage mapping as the entrance zone, but the view shows a close icon
        // instead of being transparent.
        if (closeTouchView != null) {
            rootView.removeView(closeTouchView);
        }
        int calLeft = (int) ((rootView.getWidth() * left) * 0.01);
        int calTop = (int) ((rootView.getHeight() * top) * 0.01);
        int calWidth = (int) ((rootView.getWidth() * width) * 0.01);
        int calHeight = (int) ((rootView.getHeight() * height) * 0.01);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calWidth, calHeight);
        params.setMargins(calLeft, calTop, 0, 0);
        closeTouchView = new View(mActivity);
        closeTouchView.setBackgroundResource(R.drawable.icon_close);
        closeTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // hide removes the page and both zones; floatWebView is still non-null here
                    // because hide does not clear it, so tagOnClick can be called afterwards.
                    hide();//移除广告热区
                    floatWebView.tagOnClick(2);
                    setSystemUIVisible(true);
                }
                return true;
            }
        });
        rootView.addView(closeTouchView, params);
    }

    /**
     * No-op unless init received useSysActionBar true and the activity is an AppCompatActivity
     * with a support action bar; exceptions are caught and printed.
     */
    private void setSystemUIVisible(boolean show) {
        if (mActivity != null) {
            if (mUseSysActionBar) {//使用系统ActionBar时，按需显示或隐藏
                if (mActivity instanceof AppCompatActivity) {
                    try {
                        if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
                            if (show)
                                ((AppCompatActivity) mActivity).getSupportActionBar().show();
                            else
                                ((AppCompatActivity) mActivity).getSupportActionBar().hide();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 跳详情页
     */
    private void jumpToActivity() {
        // Both the fetched landing data and the report URL from reportEntranceData are needed
        // before anything opens.
        if (data == null || TextUtils.isEmpty(mReportUrl)) {
            return;
        }
        // is_clicked is a static flag shared with FoxFloatingWebHolderImpl, so the click report is
        // sent only while it is unset; the response is ignored either way.
        if (!FoxFloatingWebHolderImpl.is_clicked) {
            OkGo.post(mReportUrl).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                }
            });
            FoxFloatingWebHolderImpl.is_clicked = true;
        }
        String activityUrl = data.getActivityUrl(); //跳转目标url
        FoxBaseLogger.jLog().v("悬浮升级真实活动页：" + activityUrl);
        // Mark 1 opens FoxActivity, mark 2 opens the in-window dialog, and any other value opens
        // nothing.
        if (data.getActivityMark() == 1) {
            openFoxActivity(activityUrl);
        } else if (data.getActivityMark() == 2) {
            openNativeActivity(activityUrl);
        }
    }

    /**
     * 使用FoxActivity打开WebView
     *
     * @param url 目标url
     */
    private void openFoxActivity(String url) {
        FoxBaseLogger.jLog().d("——>openFoxActivity:url->" + url);
        // Records which ad slot launched the page under mKey before starting FoxActivity.
        if (!TextUtils.isEmpty(mKey)) {
            FoxBaseSPUtils.getInstance().setString(mKey, mAdslotId);
        }
        FoxActivity.starActivity(mActivity, mKey, url, Constants.BUNDLE_KEY_FROM_FOXFLOATWEB);
    }

    /**
     * 使用本地dialog打开WebView
     *
     * @param url 目标url
     */
    private void openNativeActivity(String url) {
        // While an earlier dialog still exists it is shown again with the URL it was built with,
        // and the url argument is not used.
        if (mActivityDialog == null) {
            mActivityDialog = new XPopup.Builder(mActivity).dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoDismiss(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .setPopupCallback(new XPopupCallback() {
                        @Override
                        public void onShow() {
                            // Reapplies a full-size layout each time the popup appears.
                            try {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                if (null != mActivityDialog) {
                                    mActivityDialog.setLayoutParams(params);
                                }
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onDismiss() {
                            // Tells the floating view it no longer needs to consume input once the
                            // dialog is gone.
                            if (floatWebView != null) {
                                floatWebView.setConsume(false);
                            }
                            mActivityDialog = null;
                        }
                    })
                    .asCustom(new PopupActivityDialog(mActivity, mKey, url));
            ((PopupActivityDialog) mActivityDialog).setBackVisibility(false);
            ((PopupActivityDialog) mActivityDialog).setProgressBarVisibility(false);
            resetDialogSize();
            mWebView = ((PopupActivityDialog) mActivityDialog).getWebView();
            // A new dialog brings a new WebView, so the destroy guard is reset.
            isDestroyed = false;
        }
        mActivityDialog.show();
    }

    /**
     * Sizes the popup content to the full screen for the current orientation: short side by long
     * side in portrait, long side by short side otherwise.
     */
    private void resetDialogSize() {
        try {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mActivityDialog.setLayoutParams(params);
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) mActivityDialog.getPopupContentView().getLayoutParams();
            if (FoxBaseScreenUtils.isPortrait()) {
                contentParams.width = TuiaUtil.getScreenShortSide();
                contentParams.height = TuiaUtil.getScreenLongSide();
            } else {
                contentParams.width = TuiaUtil.getScreenLongSide();
                contentParams.height = TuiaUtil.getScreenShortSide();
            }
            mActivityDialog.getPopupContentView().setLayoutParams(contentParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isDestroyed = false;

    /**
     * Loads a blank page, clears history, removes every child from the WebView's parent, then
     * destroys it; isDestroyed stops goBack and destroy from repeating this.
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
     * @return 返回值flag(true代表已消费此事件，false没有消费，需开发者自己实现返回处理)
     */
    public boolean goBack() {
        // Any back press clears the detail-page flag, even when the event is not consumed.
        if (webViewActivityShowing) {
            webViewActivityShowing = false;
        }
        // With the dialog showing, back first walks the WebView history; once none is left it
        // tears down the WebView and dismisses the dialog. Both cases report the event as
        // consumed.
        if (mActivityDialog != null && mActivityDialog.isShow()) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            if (!isDestroyed) {
                destroyActivityWeb();
            }
            mActivityDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * 显示悬浮窗
     */
    public void show() {
        // The view is added to the root only once; each call still reloads mUrl.
        if (!webViewShowing) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.addView(floatWebView, params);
            webViewShowing = true;
        }
        floatWebView.loadUrl(mUrl);
    }

    /**
     * 隐藏悬浮窗
     */
    public void hide() {
        // Loading about:blank before removal stops the floating page's content.
        if (floatWebView != null && webViewShowing) {
            floatWebView.loadUrl("about:blank");
            rootView.removeView(floatWebView);
            webViewShowing = false;
        }
        if (touchView != null) {
            rootView.removeView(touchView);
            touchAreShowing = false;
        }
        if (closeTouchView != null) {
            rootView.removeView(closeTouchView);
        }
        if (webViewActivityShowing) {
            webViewActivityShowing = false;
        }
    }

    /**
     * Tears down a showing dialog's WebView before dismissing it, then removes the floating
     * overlays through hide.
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
