/*
 * Loads one ad for a slot from the serving endpoint and shows its activity page in a FloatWebView
 * laid over the activity's content view. loadAd stores the slot and user, loadAdRequest signs and
 * posts the request, and a successful response resets the report flags, notifies the listener and
 * calls showFloatView. The page then drives the rest through the WebView listener: it asks for a
 * transparent tap area, opens a landing URL in FoxActivity, or closes itself via hide. adExposed
 * and adClicked each report at most once per loaded ad, and destroy tears the WebView down.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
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
 * 互推的亲情窗
 */

public class FoxMutualWindowTm {

    private Activity mActivity;

    private static final String TAG = "FoxMutualWindowTm";
    /**
     * Sent as the isimageUrl request parameter. It starts at 1, only the three-argument loadAd
     * changes it, and the new value persists for later loads.
     */
    private int mIsImageUrl = 1;

    private FoxNsTmListener mAdListener;

    private FoxResponseBean mTmResponse;
    /**
     * Data part of the last accepted response. doResponse reads its report URLs, and it stays null
     * until a response passes the isSdkType check.
     */
    private FoxResponseBean.DataBean data;
    private String mUserId;
    /**
     * Random UUID fixed for the life of this instance. openFoxActivity uses it as the preference
     * key for the slot id and passes it to FoxActivity.
     */
    private String mkey;
    private String mAppKey;
    private String mAppSecret;
    private int mAdslotId;

    private FloatWebView floatWebView;
    private ViewGroup rootView;

    /**
     * True while floatWebView is attached to rootView. It stops repeated loads from adding the
     * view twice and stops hide from removing it twice.
     */
    private boolean webViewShowing = false;

    /**
     * True while the tap area is attached. It is cleared by hide or when the area is tapped.
     */
    private boolean touchAreShowing = false;
    private boolean is_clicked = false ;
    private boolean is_exposure = false;
    private View touchView;

    /**
     * Set once the tap area has been tapped and cleared when a new area is drawn. isBackClick
     * exposes it to the caller.
     */
    private boolean webViewActivityShowing = false;

    public FoxMutualWindowTm(Activity activity, boolean  useSystemActionBar){
        mActivity = activity;
        mUseSysActionBar = useSystemActionBar;
        mkey = UUID.randomUUID().toString();
        if(mActivity != null) {
            // This is the content FrameLayout of the activity's window. The WebView and the tap
            // view are both added here with FrameLayout params, so they sit above the activity's
            // own views.
            rootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
    }

    public void setAdListener(FoxNsTmListener listener){
        this.mAdListener = listener;
    }

    public void loadAd(int adslotId) {
        this.mAdslotId = adslotId;
        // An empty user id means no userId parameter is sent and the activity URL is left
        // unchanged.
        mUserId = "";
        loadAdRequest(mAdslotId,mUserId);
    }

    public void loadAd(int adslotId,@NonNull String userId) {
        this.mAdslotId = adslotId;
        mUserId = userId;
        loadAdRequest(mAdslotId,mUserId);
    }

    public void loadAd(int adslotId,@NonNull String userId, int imageType) {
        this.mAdslotId = adslotId;
        mUserId = userId;
        mIsImageUrl= imageType;
        loadAdRequest(mAdslotId,mUserId);
    }

    public void setConfigInfo(@NonNull String appKey,@NonNull String appSecret){
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
    }

    private void loadAdRequest(int adslotId,String userId){
        try{
            FoxBaseLogger.jLog().d(TAG+"——>loadAdRequest->start");
            // If either the key or the secret is missing, both are replaced by the values
            // FoxBaseCommonUtils returns, so a half-set pair is never mixed with the global
            // configuration.
            if(FoxBaseCommonUtils.isEmpty(mAppKey) ||FoxBaseCommonUtils.isEmpty(mAppSecret)){
                //获取配置
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret =  FoxBaseCommonUtils.getAppSecret();
            }
            // A zero slot id, or a key or secret that is still missing, ends the load before any
            // request is made. Failure is reported only when a listener is set.
            if(adslotId == 0 ||FoxBaseCommonUtils.isEmpty(mAppKey) ||FoxBaseCommonUtils.isEmpty(mAppSecret)){
                //adslod参数问题算异常
                if(mAdListener != null) {
                    mAdListener.onFailedToReceiveAd();
                    FoxBaseLogger.jLog().d(TAG+"——>onFailedToReceiveAd:app_key app_secret or adslot_id not set");
                }
                return;
            }

            FoxBaseLogger.jLog().d(TAG+"——>loadAdRequest");

            String md = FoxBaseCommonUtils.getMD();
            // Gives a six-digit value. Math.random() is in [0,1), so *9+1 lies in [1,10), and
            // times 100000 truncated gives 100000 to 999999; for example 0.5 gives 5.5*100000 =
            // 550000.
            int nonce = (int)((Math.random()*9+1)*100000);
            long timestamp = System.currentTimeMillis();

            // The secret itself is never posted, only the hash of this fixed-order string. The md,
            // nonce and timestamp sent below must therefore be the same values used here.
            String unSignature = "appSecret=" + mAppSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp;
            String signature = FoxBaseCommonUtils.sha1(unSignature);
            String deviceId = FoxBaseCommonUtils.getIMEI();

            PostRequest request =  OkGo.<String>post("https://ad-serving.example/index/sdk/serving")
                    .params("adslotId", adslotId + "")
                    .params("appKey", mAppKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("sourceType", "1")
                    .params("isimageUrl",mIsImageUrl)
                    .params("device_id",deviceId+"");
            if(!FoxBaseCommonUtils.isEmpty(userId)){
                request.params("userId",userId);
            }
            request.execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            try{
                                // An absent or empty body counts as a failure. body() is checked
                                // for null before isEmpty is called.
                                if( response == null || response.body()==null|| FoxBaseCommonUtils.isEmpty(response.body())){
                                    if(mAdListener != null) {
                                        mAdListener.onFailedToReceiveAd();
                                    }
                                    return;
                                }
                                FoxBaseLogger.jLog().d(TAG+"——>loadAdRequest——>onSuccess:"+response.body());
                                mTmResponse = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                                // Only a parsed response whose data reports isSdkType() true is
                                // shown. Anything else reports failure.
                                if (mTmResponse != null && mTmResponse.getData()!=null && mTmResponse.getData().isSdkType()) {
                                    data = mTmResponse.getData();
                                    // onReceiveAd and showFloatView run only when a listener is
                                    // set. Without one, the ad is parsed but never shown.
                                    if(mAdListener != null && data!=null) {

                                        // Appends the user id with '&' if the URL already has a
                                        // query and with '?' otherwise; for example page?a=1
                                        // becomes page?a=1&userId=u7, and page becomes
                                        // page?userId=u7.
                                        if(!FoxBaseCommonUtils.isEmpty(data.getActivityUrl())&&!FoxBaseCommonUtils.isEmpty(mUserId)){
                                            if(data.getActivityUrl().contains("?")){
                                                data.setActivityUrl(data.getActivityUrl() + "&userId=" + mUserId);
                                            }else {
                                                data.setActivityUrl(data.getActivityUrl() + "?userId=" + mUserId);
                                            }
                                        }

                                        // Resetting both flags lets adExposed and adClicked report
                                        // again for this newly loaded ad.
                                        is_exposure= false;
                                        is_clicked = false;
                                        mAdListener.onReceiveAd("success");
                                        showFloatView(data.getActivityUrl());

                                    }
                                } else {
                                    if(mAdListener != null) {
                                        mAdListener.onFailedToReceiveAd();
                                    }
                                }
                            }catch (Exception e){
                                //解析异常
                                if(mAdListener != null) {
                                    // Parse errors, and any exception thrown while showing the
                                    // view, are reported the same way as a missing ad.
                                    mAdListener.onFailedToReceiveAd();
                                }
                            }

                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            FoxBaseLogger.jLog().d(TAG+"——>loadAdRequest——>onError:"+(response!=null?response.getException():""));
                            //网络异常算异常
                            if(mAdListener != null) {
                                mAdListener.onFailedToReceiveAd();
                            }
                        }

                    }
            );

        }catch (Exception e){
            FoxBaseLogger.jLog().d(TAG+"——>loadAdRequest——>onException:"+(e!=null?e.getCause():""));
            e.printStackTrace();
            //这里是异常也算异常吧
            if(mAdListener != null) {
                // Exceptions thrown while building or sending the request also end in
                // onFailedToReceiveAd.
                mAdListener.onFailedToReceiveAd();
            }
        }
    }


    /**
     * Set from the constructor. When it is false, setSystemUIVisible does nothing.
     */
    private boolean mUseSysActionBar = false;
    private void setSystemUIVisible(boolean visible) {
        // Applies only to an AppCompatActivity. A null support action bar throws inside the try,
        // and the exception is only printed.
        if(mActivity != null && mUseSysActionBar){
            if(mActivity instanceof AppCompatActivity){
                try{
                    if(visible){
                        ((AppCompatActivity)mActivity).getSupportActionBar().show();
                    }else {
                        ((AppCompatActivity)mActivity).getSupportActionBar().hide();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 折封窗的webview直接放在activity根视图上
     */
    private void showFloatView(String url) {
        // The WebView and its listener are created once and reused for later loads, until close()
        // clears the reference.
        if(floatWebView==null){
            floatWebView = new FloatWebView(mActivity);
            floatWebView.setBackgroundColor(Color.TRANSPARENT);
            floatWebView.setOnEventListener(new FloatWebView.OnEventListener() {
                @Override
                public void drawTouchAre(final int  left, final int top , final int width,final int height) {
                    if(mActivity==null){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initAndDrawTouchView(left,top,width,height);
                        }
                    });
                }

                @Override
                public void jump(final String url) {
                    if(mActivity==null){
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
                    if(mActivity==null){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nulling both references after hide makes the next showFloatView
                            // build a fresh WebView and listener.
                            hide();
                            floatWebView = null;
                            touchView = null;
                        }
                    });
                }
            });
        }
        // The URL is loaded on every call, even when the view is already attached.
        floatWebView.loadUrl(url);

        if(!webViewShowing){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            rootView.addView(floatWebView, params);
            webViewShowing = true;
        }

    }

    /**
     *
     * @param left 用来绘制透明View，用于点击的View的，left单位是百分比以屏幕宽度为基础
     * @param top 用来绘制透明View，用于点击的View的，top 单位是百分比以屏幕高度为基础
     * @param width 用来绘制透明View，用于点击的View的，宽度，单位是百分比
     * @param height 用来绘制透明View，用于点击的View的，高度，单位是百分比
     */
    private void initAndDrawTouchView(int  left, int top , int width,int height){
        //防止多个同时存在
        if(touchView!=null){
            // Only one tap area exists at a time, so a new request from the page replaces the
            // previous area.
            rootView.removeView(touchView);
        }

        // The support action bar is shown while the tap area is up and hidden again after the tap.
        setSystemUIVisible(true);

        FrameLayout.LayoutParams params ;
        // percentage2dp turns the page's percentages into sizes and margins, with true for the
        // vertical values (height, top) and false for the horizontal ones. The right and bottom
        // margins stay 0, so the area is placed from the top-left corner.
        params = new FrameLayout.LayoutParams((int)FoxBaseDensityUtils.percentage2dp(mActivity,width,false),
                (int)FoxBaseDensityUtils.percentage2dp(mActivity,height,true)
        );
        params.setMargins((int)FoxBaseDensityUtils.percentage2dp(mActivity,left,false),
               (int)FoxBaseDensityUtils.percentage2dp(mActivity,top,true),0,0);
        touchView = new View(mActivity);
        // This listener consumes every event on the area, but only ACTION_UP acts. It removes the
        // area, calls the page's floatViewClick(), and lets the WebView take touches from then on.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    rootView.removeView(touchView);
                    floatWebView.tagOnClick();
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

    /**
     * 无论是否绘制透明view 都应该隐藏折风窗
     */
    public void hide(){
        // Loading about:blank before removal stops the page's content. The showing flags make
        // repeated hide calls do nothing.
        if(floatWebView!=null&&webViewShowing){
            floatWebView.loadUrl("about:blank");
            rootView.removeView(floatWebView);
            webViewShowing = false;
        }

        if(touchView!=null&&touchAreShowing){
            rootView.removeView(touchView);
            touchAreShowing=false;
        }

    }

    private void openFoxActivity(String url){
        // An empty URL from the page is ignored.
        if(!FoxBaseCommonUtils.isEmpty(url)){
            FoxBaseLogger.jLog().d(TAG+"——>openFoxActivity:url->"+url);
            if(!FoxBaseCommonUtils.isEmpty(mkey)){
                // Stores the slot id under this instance's UUID key and passes the same key to
                // FoxActivity.starActivity, which ties the opened page to this slot.
                FoxBaseSPUtils.getInstance().setString(mkey,mAdslotId+"");
            }
             FoxActivity.starActivity(mActivity,mkey,url,7);
        }
    }

    public void adExposed(){
        // Reports only after a response has been received, and only once per loaded ad. The next
        // successful load resets the flag.
        if(mTmResponse!=null&& !is_exposure){
            doResponse(0);//EXPOSURE LOG_TYPE_EXPOSURE
            is_exposure = true;
        }
    }
    public void adClicked(){
        if(mTmResponse!=null&& !is_clicked){
            doResponse(1);//CLICK LOG_TYPE_CLICK
            is_clicked = true;
        }
    }

    /**
     *
     * @param logType
     * 0为曝光上报；
     * 1为点击上报
     */
    private void doResponse(int logType) {
        try{
            // data is null until the first accepted response arrives.
            if(data == null){
                return;
            }

            String url = null;
            // Any logType other than 0 or 1 leaves url null, so the method returns without sending
            // a request.
            if(logType == 0){
                //EXPOSURE
                url = data.getReportExposureUrl();
            }else if(logType == 1){
                //CLICK
                url = data.getReportClickUrl();
            }
            if(FoxBaseCommonUtils.isEmpty(url)){
                return;
            }
            FoxBaseLogger.jLog().d(TAG+"——>doResponse——>logType:"+logType+"——>url:"+url);
            // The result is ignored in both callbacks, and errors are never passed to the ad
            // listener.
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
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public void destroy(){
        try{
            // hide runs first, so the WebView is detached from rootView before it is destroyed.
            hide();
            if(floatWebView!=null){
                floatWebView.destroy();
                floatWebView = null;
            }
            FoxBaseLogger.jLog().d(TAG+"——>destroy:");
        }catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Static helper that turns off the show/hide animation of an action bar. getDeclaredMethod
     * finds only methods declared on the runtime class itself. If that lookup or the call fails,
     * the code reads the mActionBar field of the superclass, then sets mShowHideAnimationEnabled
     * to false and mCurrentShowAnim to null on that object. Any failure in this fallback is
     * silently ignored.
     */
    public static void useSystemActionBar(final ActionBar actionBar) {
        try {
            Method method = actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
            method.invoke(actionBar, false);
        } catch (Exception e) {
            try {
                Class<?> abCls = actionBar.getClass().getSuperclass();
                Field mActionBarField = abCls.getDeclaredField("mActionBar");
                mActionBarField.setAccessible(true);
                Object ab = mActionBarField.get(actionBar);

                Field mAnimEnField = ab.getClass().getDeclaredField("mShowHideAnimationEnabled");
                mAnimEnField.setAccessible(true);
                mAnimEnField.set(ab, false);

                Field mCurrentAnimField = ab.getClass().getDeclaredField("mCurrentShowAnim");
                mCurrentAnimField.setAccessible(true);
                mCurrentAnimField.set(ab, null);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * True after the tap area was tapped and until a new area is drawn. It is meant to be read
     * together with backClick, which calls the page's backClick().
     */
    public boolean isBackClick() {
        return webViewActivityShowing;
    }

    public void backClick(){
        if(floatWebView!=null){
            floatWebView.backClick();
        }
    }

    /**
     * clearCache(true) also removes the WebView's disk cache files. The method does nothing once
     * the WebView has been cleared.
     */
    public void cleanCatch(){
        if(floatWebView!=null){
            floatWebView.clearCache(true);
        }
    }

}
