/*
 * Loads one floating ad for a host Activity and shows it as a FloatWebView laid over the
 * activity's content view. loadAd stores the slot and user id. loadAdRequest then sends a signed
 * POST, parses the reply and, on success, appends userId to the activity URL and calls
 * showFloatView. The page reports rectangles through the listener, and plain touch-catcher Views
 * are placed over those areas. Their taps call back into the page, report a click once and toggle
 * the support action bar. Listener callbacks hop to the UI thread via runOnUiThread, and hide and
 * destroy remove every overlay.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDensityUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 描述：互助悬浮SDK
 */

public class FoxMutualWindowTm {

    private static final String TAG = "FoxMutualWindowTm";
    private Activity mActivity;
    private boolean mUseSysActionBar;
    /**
     * Last parsed reply; adExposed and adClicked do nothing until a load has set it.
     */
    private FoxResponseBean mTmResponse;
    /**
     * Random per-instance key. openFoxActivity stores the slot id in shared preferences under it
     * and passes it to FoxActivity.
     */
    private String mkey;
    private FoxNsTmListener mAdListener;
    /**
     * Payload of the last reply that had data with isSdkType() true. Its activity URL already
     * carries the userId query parameter when a user id was given.
     */
    private FoxResponseBean.DataBean data;
    /**
     * One-shot guards: each loaded ad reports at most one click and one exposure; both are cleared
     * on every successful load.
     */
    private boolean is_clicked = false;
    private boolean is_exposure = false;
    private String mAppKey;
    private String mAppSecret;
    private int mAdslotId;
    private String mUserId; //用户集团ID
    private int mIsImageUrl = 1;  //是否需要获取图片 用于详情页的展示 1:是，0否
    /**
     * The activity's android.R.id.content container. Every overlay is added to it, and it stays
     * null if the constructor got a null activity.
     */
    private ViewGroup rootView;
    private FloatWebView floatWebView;
    private boolean webViewShowing = false;
    private boolean touchAreShowing = false;
    /**
     * True once the ad area has been tapped, so isBackClick can tell the host to route Back to the
     * page.
     */
    private boolean webViewActivityShowing = false;
    private View touchView;
    private View closeTouchView;

    public FoxMutualWindowTm(Activity activity, boolean useSysActionBar) {
        this.mActivity = activity;
        this.mUseSysActionBar = useSysActionBar;
        this.mkey = UUID.randomUUID().toString();

        if (mActivity != null) {
            rootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
    }

    public void setAdListener(FoxNsTmListener adListener) {
        this.mAdListener = adListener;
    }

    /**
     * With an empty user id, no userId parameter is sent and nothing is appended to the activity
     * URL.
     */
    public void loadAd(int adslotId) {
        this.mAdslotId = adslotId;
        this.mUserId = "";
        loadAdRequest(mAdslotId, mUserId);
    }

    public void loadAd(int adslotId, String userId) {
        this.mAdslotId = adslotId;
        this.mUserId = userId;
        loadAdRequest(mAdslotId, mUserId);
    }
    /**
     * The only overload that changes mIsImageUrl; the new value persists for later loadAd calls on
     * this instance.
     */
    public void loadAd(int adslotId, String userId,int isImageUrl) {
        this.mAdslotId = adslotId;
        this.mUserId = userId;
        this.mIsImageUrl = isImageUrl;
        loadAdRequest(mAdslotId, mUserId);
    }


    /**
     * Takes effect only for loads started afterwards. If either value is empty at load time, both
     * are replaced by the defaults.
     */
    public void setConfigInfo(String appKey, String appSecret) {
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
    }

    private void loadAdRequest(int adslotId, String userId) {
        try {
            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest->start");

            // Both values are replaced together even when only one is missing, so a custom key is
            // never paired with the default secret.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                // 未设置时使用配置文件的配置
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }

            // Slot id 0 counts as unset. The failure callback is the only signal, and without a
            // listener the call returns silently.
            if (adslotId == 0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                if (mAdListener != null) {
                    mAdListener.onFailedToReceiveAd();
                    FoxBaseLogger.jLog().d(TAG + "——>onFailedToReceiveAd:app_key app_secret or adslot_id not set");
                }
                return;
            }

            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest");

            String md = FoxBaseCommonUtils.getMD();
            // Math.random() is in [0,1), so the factor is in [1,10) and the result is a six-digit
            // int in [100000, 999999]; for example 0.5 gives 5.5 × 100000 = 550000.
            int nonce = (int) ((Math.random() * 9 + 1) * 100000);
            long timestamp = System.currentTimeMillis();
            // The signature is the SHA-1 of this exact string. The parameter order, names and
            // values must match the md, nonce and timestamp sent below, and only appKey and the
            // digest travel, not the secret.
            String sign = "appSecret=" + mAppSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp;
            sign = FoxBaseCommonUtils.sha1(sign);
            // Concatenating with "" turns a null id into the text "null" instead of omitting the
            // parameter.
            String deviceId = FoxBaseCommonUtils.getIMEI();
            PostRequest postRequest = OkGo.<String>post("https://engine.adhost.example/index/sdk/serving");
            postRequest.params("adslotId", adslotId + "")
                    .params("appKey", mAppKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", sign)
                    .params("sourceType", "1")  //固定【1】
                    .params("isimageUrl", mIsImageUrl)
                    .params("device_id", deviceId + "");
            if (!FoxBaseCommonUtils.isEmpty(userId)) {
                postRequest.params("userId", userId);
            }
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // A null or empty body is treated as a failed load.
                        if (response != null && response.body() != null && !FoxBaseCommonUtils.isEmpty(response.body())) {
                            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onSuccess:" + response.body());

                            mTmResponse = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                            // A reply that parses but has no data, or whose data is not of SDK
                            // type, also counts as a failure.
                            if (mTmResponse != null && mTmResponse.getData() != null && mTmResponse.getData().isSdkType()) {
                                data = mTmResponse.getData();
                                if (data != null) {
                                    if (!FoxBaseCommonUtils.isEmpty(data.getActivityUrl())
                                            && !FoxBaseCommonUtils.isEmpty(mUserId)) {
                                        // Picks the separator from the existing URL: "page?a=1"
                                        // becomes "page?a=1&userId=42", and "page" becomes
                                        // "page?userId=42".
                                        if (data.getActivityUrl().contains("?")){
                                            data.setActivityUrl(data.getActivityUrl() + "&userId=" + mUserId);
                                        }else {
                                            data.setActivityUrl(data.getActivityUrl() + "?userId=" + mUserId);
                                        }

                                    }
                                    // Guards are reset before notifying, so the newly loaded ad
                                    // can report its own exposure and click.
                                    is_exposure = false;
                                    is_clicked = false;
                                    if (mAdListener != null) {
                                        mAdListener.onReceiveAd("success");
                                    }
                                    showFloatView(data.getActivityUrl());
                                }
                            } else {
                                if (mAdListener != null) {
                                    mAdListener.onFailedToReceiveAd();
                                }
                            }
                        } else {
                            if (mAdListener != null) {
                                mAdListener.onFailedToReceiveAd();
                            }
                        }
                    } catch (Exception e) {
                        if (mAdListener != null) {
                            mAdListener.onFailedToReceiveAd();
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onError:" + (response != null ? response.getException() : ""));
                    if (mAdListener != null) {
                        mAdListener.onFailedToReceiveAd();
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building or sending the request; asynchronous errors arrive
            // through onError instead.
            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onException:" + (e != null ? e.getCause() : ""));
            e.printStackTrace();
            if (mAdListener != null) {
                mAdListener.onFailedToReceiveAd();
            }
        }
    }


    /**
     * 设置系统UI的隐藏与是否显示
     */
    private void setSystemUIVisible(boolean show) {
        // Acts only when the instance was created with useSysActionBar and the activity is an
        // AppCompatActivity; otherwise the action bar is untouched.
        if (mActivity != null && mUseSysActionBar) {
            if (mActivity instanceof AppCompatActivity) {
                try {
                    if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
                        if (show) {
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
    }

    /**
     * The WebView is created once and reused, so each later call only loads a new URL into it. It
     * is added to rootView only when webViewShowing is false, which hide resets. rootView must be
     * non-null here.
     */
    public void showFloatView(String url) {
        if(floatWebView == null){
            floatWebView = new FloatWebView(mActivity);
            floatWebView.setBackgroundColor(Color.TRANSPARENT);
            floatWebView.setOnEventListener(new FloatWebView.OnEventListener() {
                @Override
                public void drawTouchAre(final int x, final int y, final int width, final int height) {
                    // Bridge calls arrive on a WebView background thread, so every callback hops
                    // to the UI thread before touching views.
                    if(mActivity == null){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initAndDrawTouchView(x, y, width, height);
                        }
                    });
                }

                @Override
                public void jump(final String url) {
                    if(mActivity == null){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openFoxActivity(url);
                        }
                    });
                }

                @Override
                public void close() {
                    if(mActivity == null){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            destroy();
                        }
                    });
                }

                @Override
                public void closeViewHide() {
                    if(mActivity == null){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the close overlay and clears the field, so a later
                            // drawCloseAre builds a fresh one.
                            if(closeTouchView != null){
                                rootView.removeView(closeTouchView);
                                closeTouchView = null;
                            }

                        }
                    });
                }

                @Override
                public void drawCloseAre(final int x, final int y, final int width, final int height) {
                    // The close rectangle is ignored when the ad data says the close button is
                    // hidden; with no data it is still drawn.
                    if(mActivity == null || (data != null && !data.isVisibleOfCloseButton())){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initAndDrawCloseTouchView(x, y, width, height);
                        }
                    });
                }
            });
        }
        floatWebView.loadUrl(url);
        if(!webViewShowing){
            // Added last at full size, so it covers the existing content; touch overlays added
            // later sit above it.
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.addView(floatWebView,layout);
            webViewShowing = true;
        }
    }

    /**
     * Page values go through FoxBaseDensityUtils.percentage2dp against rootView, horizontal values
     * with false and vertical values with true, and become the overlay's size and top-left
     * margins.
     */
    private void initAndDrawTouchView(int x, int y, int width, int height) {
        // Removes the previous overlay, so at most one ad touch area is on screen.
        if(touchView!=null){
            rootView.removeView(touchView);
        }

        setSystemUIVisible(true);

        FrameLayout.LayoutParams params = new FrameLayout
                .LayoutParams((int) FoxBaseDensityUtils.percentage2dp(rootView, width, false),
                (int) FoxBaseDensityUtils.percentage2dp(rootView, height, true));

        params.setMargins((int) FoxBaseDensityUtils.percentage2dp(rootView, x, false)
                , (int) FoxBaseDensityUtils.percentage2dp(rootView, y, true)
                , 0, 0);
        // An empty, transparent View catches taps over the ad area, because the WebView itself
        // ignores touches while its consume flag is false.
        touchView = new View(mActivity);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift the overlay goes away, the page is told (which makes the WebView
                // touchable), a click is reported once, the action bar is hidden and Back is
                // routed to the page. Returning true for every action claims the gesture from
                // ACTION_DOWN on, which is what lets ACTION_UP arrive here.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    /** 隐藏广告区域 */
                    rootView.removeView(touchView);
                    touchView = null;
                    floatWebView.tagOnClick(1);
                    adClicked();

                    touchAreShowing = false;

                    setSystemUIVisible(false);
                    webViewActivityShowing = true;
                }
                return true;
            }
        });

        rootView.addView(touchView,params);
        touchAreShowing = true;
        webViewActivityShowing = false;
    }

    private void initAndDrawCloseTouchView(int x, int y, int width, int height) {
        if(closeTouchView!=null){
            rootView.removeView(closeTouchView);
        }
        FrameLayout.LayoutParams params = null;
        // The close area is square, using the larger converted side: for example, 40 wide by 56
        // high gives a 56×56 view.
        int side = Math.max((int) FoxBaseDensityUtils.percentage2dp(rootView, width, false),
                (int) FoxBaseDensityUtils.percentage2dp(rootView, height, true));
         params = new FrameLayout.LayoutParams(side, side);

        params.setMargins((int) FoxBaseDensityUtils.percentage2dp(rootView, x, false)
                , (int) FoxBaseDensityUtils.percentage2dp(rootView, y, true)
                , 0, 0);
        closeTouchView = new View(mActivity);
        // The close icon is drawn natively on this overlay, not by the page.
        closeTouchView.setBackgroundResource(R.drawable.icon_close);
        closeTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift the close overlay is removed, the page is notified with type 2,
                // and the action bar is shown again.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    /** 隐藏关闭区域 */
                    rootView.removeView(closeTouchView);
                    floatWebView.tagOnClick(2);
                    setSystemUIVisible(true);
                }
                return true;
            }
        });

        rootView.addView(closeTouchView,params);
    }

    /**
     * 隐藏广告view
     */
    public void hide() {
        // Loading about:blank stops the page before the view is detached. The WebView object is
        // kept, so showFloatView can re-add it.
        if (floatWebView != null && webViewShowing) {
            floatWebView.loadUrl("about:blank");
            rootView.removeView(floatWebView);
            webViewShowing = false;
        }
        // Fields are left set so destroy can still null them; hide alone does not release the
        // WebView.
        if(touchView !=null && touchAreShowing){
            rootView.removeView(touchView);
            touchAreShowing = false;
        }
        if(closeTouchView !=null ){
            rootView.removeView(closeTouchView);
        }
        // Resets Back routing, so isBackClick reports false after hiding.
        if(webViewActivityShowing){
            webViewActivityShowing = false;
        }

    }


    private void openFoxActivity(String url) {
        // An empty URL is ignored. Otherwise the slot id is stored under mkey, then FoxActivity is
        // started with the key and the URL.
        if (!FoxBaseCommonUtils.isEmpty(url)) {
            FoxBaseLogger.jLog().d(TAG + "——>openFoxActivity:url->" + url);

            if (!FoxBaseCommonUtils.isEmpty(mkey)) {
                FoxBaseSPUtils.getInstance().setString(mkey, mAdslotId + "");
            }
            FoxActivity.starActivity(mActivity, mkey, url, 7);
        }
    }

    /**
     * 曝光回调
     * */
    public void adExposed() {
        // Nothing in this class calls this; the host calls it when the ad is seen, and repeated
        // calls report only once per loaded ad.
        if (mTmResponse != null && !is_exposure){
            doResponse(0);
            is_exposure=true;
        }
    }

    /**
     * 点击回调
     * */
    public void adClicked() {
        if (mTmResponse != null && !is_clicked){
            doResponse(1);
            is_clicked=true;
        }
    }

    /**
     * logType 0 posts to the exposure URL and 1 to the click URL. Any other value, missing data or
     * an empty URL returns without sending. The POST carries only device_id, and its result is
     * ignored.
     */
    private void doResponse(int logType) {
        try {
            if (data == null) {
                return;
            }

            String url = null;
            if (logType == 0) {
                url = data.getReportExposureUrl();
            } else if (logType == 1) {
                url = data.getReportClickUrl();
            }

            if (FoxBaseCommonUtils.isEmpty(url)) {
                return;
            }
            FoxBaseLogger.jLog().d(TAG + "——>doResponse——>logType:" + logType + "——>url:" + url);
            OkGo.<String>post(url)
                    .params("device_id", FoxBaseCommonUtils.getIMEI())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        // Also reached when the page asks to close. Afterwards the references are null, so the
        // next showFloatView builds a new WebView and listener.
        try {
            hide();
            if (floatWebView != null) {
                floatWebView.destroy();
            }
            floatWebView = null;
            touchView = null;
            closeTouchView = null;
            FoxBaseLogger.jLog().d(TAG + "——>destroy:");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns off the action bar's show/hide animation. It first calls
     * setShowHideAnimationEnabled(false) on the bar's own class; if that method is not declared
     * there, it sets the superclass field mActionBar's mShowHideAnimationEnabled to false and
     * clears mCurrentShowAnim. Every failure, including a null actionBar, ends silently.
     */
    public static void useSystemActionBar(final ActionBar actionBar) {
        try {
            Method method = actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
            method.invoke(actionBar, false);
        } catch (Exception e) {
            try {
                Field actionBarField = actionBar.getClass().getSuperclass().getDeclaredField("mActionBar");
                actionBarField.setAccessible(true);
                Object impl = actionBarField.get(actionBar);
                Field implField = impl.getClass().getDeclaredField("mShowHideAnimationEnabled");
                implField.setAccessible(true);
                implField.set(impl, false);
                implField = impl.getClass().getDeclaredField("mCurrentShowAnim");
                implField.setAccessible(true);
                implField.set(impl, null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True from an ad-area tap until hide runs or a new touch area is drawn.
     */
    public boolean isBackClick(){
        return webViewActivityShowing;
    }
    /**
     * Forwards Back to the page's backClick function; it does nothing before showFloatView or
     * after destroy.
     */
    public void  backClick(){
        if(floatWebView!=null){
            floatWebView.backClick();
        }
    }
    public void cleanCatch(){
        if(floatWebView!=null){
            // The true argument also deletes the WebView's cached files on disk, not only the
            // in-memory cache.
            floatWebView.clearCache(true);
        }
    }
}
