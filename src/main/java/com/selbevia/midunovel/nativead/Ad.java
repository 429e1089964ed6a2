/*
 * Runs one ad slot from setup to teardown, either as popup dialogs (when no wrap layout is given)
 * or as a WebView embedded in a caller's FrameLayout. The constructor reads the app key and secret
 * from manifest meta-data. init() builds the WebViews, the dialogs and the two engine URLs.
 * loadAd() posts a signed request and keeps the returned data; show() then loads either that
 * data's activity URL or the fallback engine URL. Whether mAdWrap is null decides the mode in
 * init, initWebView, show, resetAdSize and onKeyBack. init must run before loadAd/show, because
 * show returns early while mActivity is null, and destroy() ends the cycle.
 */
package com.selbevia.midunovel.nativead;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseBarUtils;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseGsonUtil;
import com.selbevia.midunovel.base.util.FoxBaseKeyboardUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseScreenUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.nativead.bean.AdResponseBean;
import com.selbevia.midunovel.nativead.jsbridge.BridgeHandler;
import com.selbevia.midunovel.nativead.jsbridge.CallBackFunction;
import com.selbevia.midunovel.nativead.jsbridgeimpl.impl.DefaultCallBackFunction;
import com.selbevia.midunovel.nativead.util.AdLogUtils;
import com.selbevia.midunovel.nativead.util.TuiaUtil;
import com.selbevia.midunovel.base.util.xpopup.XPopup;
import com.selbevia.midunovel.base.util.xpopup.core.BasePopupView;
import com.selbevia.midunovel.base.util.xpopup.interfaces.XPopupCallback;

import org.json.JSONObject;

/**
 * 核心类，插屏，视频，普通广告均为此类<br>
 * init()->loadAd()->show()->hide()->destroy()
 *
 */
public class Ad {
    /**
     * Loaded into a dialog's WebView when back closes it, and its history is cleared, so the next
     * opening does not show the page that was left behind.
     */
    protected static final String BLANK_URL = "about:blank";
    //弹窗类型
    protected static final int DIALOG_AD_TYPE_ACTIVITY = 100;//普通广告
    //弹窗类型
    protected static final int DIALOG_AD_TYPE_REWARD = 200;//更多权益

    //激活时使用 接口地址参数请勿修改
    protected static final String ROOT_AD_PATH_COMM = "https://activity.tuia.cn/native/nativeApi?sdkVersionName=%s&sdkVersionCode=%s&returnScene=0&appKey=%s&adslotId=%s&userId=%s&device_id=%s&useLoading=%s&isEmbed=%s&isNewApi=1";
    //更多权益 接口地址参数请勿修改
    protected static final String ROOT_AD_PATH_MORE = "https://activity.tuia.cn/native/nativeApi?sdkVersionName=%s&sdkVersionCode=%s&returnScene=2&appKey=%s&adslotId=%s&userId=%s&device_id=%s&useLoading=%s&isEmbed=%s";
    //激活时使用 老版接口 接口地址参数请勿修改
    protected static final String ROOT_AD_PATH_COMM_OLD = "https://engine.tuia.cn/index/activity?sdkVersionName=%s&sdkVersionCode=%s&returnScene=0&appKey=%s&adslotId=%s&userId=%s&device_id=%s&useLoading=%s";
    //更多权益 老版接口 接口地址参数请勿修改
    protected static final String ROOT_AD_PATH_MORE_OLD = "https://engine.tuia.cn/index/activity?sdkVersionName=%s&sdkVersionCode=%s&returnScene=2&appKey=%s&adslotId=%s&userId=%s&device_id=%s&useLoading=%s";

    private static final String TAG = "FoxNewNativeAd";

    /**
     * Set only by init; show and hide return without doing anything while this is null or the
     * activity is finishing.
     */
    private Activity mActivity;
    /**
     * Null selects dialog mode; a non-null layout selects embedded mode, where initInsertAd adds
     * the insert WebView as a full-size child of it.
     */
    private FrameLayout mAdWrap;

    /**
     * May be null; every call site checks it before invoking a callback.
     */
    private AdCallBack mAdCallBack;

    /**
     * These protected accessors are reachable from same-package classes, including the chrome
     * clients, web view clients and callback helpers that setWebviewClient and initInsertAd
     * construct with this instance.
     */
    protected AdWebView getActivityWebView() {
        return mActivityWebView;
    }

    protected BasePopupView getMyPrizeDialog() {
        return mMyPrizeDialog;
    }

    protected AdWebView getRewardWebView() {
        return mRewardWebView;
    }

    protected AdWebView getInsertWebView() {
        return mInsertWebView;
    }

    protected AdCallBack getAdCallBack() {
        return mAdCallBack;
    }

    protected BasePopupView getActivityDialog() {
        return mActivityDialog;
    }

    protected BasePopupView getRewardDialog() {
        return mRewardDialog;
    }

    /**
     * Null until a load succeeds; each successful load replaces it, and the exposure and click
     * reports read their URLs from whichever data is current.
     */
    public AdResponseBean.DataBean getData() {
        return data;
    }

    public String getActivityHost() {
        return mActivityHost;
    }

    public void setActivityHost(String activityHost) {
        mActivityHost = activityHost;
    }

    /**
     * activity
     */
    protected String mActivityHost;
    protected Activity getActivity() {
        return mActivity;
    }

    /**
     * Set from outside this class; onKeyBack reads it with isLandPageShow to decide whether back
     * should close an H5 layer instead of the whole dialog, and clears it when it does so.
     */
    public boolean isRewadShow() {
        return isRewadShow;
    }

    public void setRewadShow(boolean rewadShow) {
        isRewadShow = rewadShow;
    }

    public boolean isLandPageShow() {
        return isLandPageShow;
    }

    public void setLandPageShow(boolean landPageShow) {
        isLandPageShow = landPageShow;
    }

    /**
     * 更多权益是否正在显示
     */
    private boolean isRewadShow;
    /**
     * 详情页是否正在显示
     */
    private boolean isLandPageShow;
    //是否点击
    private boolean is_clicked = false;
    //是否曝光
    private boolean is_exposure = false;

    private BasePopupView mDownloadDialog;

    //我的奖品弹窗
    private BasePopupView mMyPrizeDialog;

    //推啊广告数据，包含上报地址
    private AdResponseBean.DataBean data;

    /**
     * Selects which template pair initUrl formats; any value other than these two leaves both
     * engine URLs as they were, which is null on first init.
     */
    public static final int AD_URL_OLD = 1;//old
    public static final int AD_URL_NEW = 2;//new

    /**
     * Written into the useLoading query parameter as a plain number by initUrl.
     */
    public static final int AD_NEW_LOADING_HIDE = 0;//不loading
    public static final int AD_NEW_LOADING_SHOW = 1;//loading
    /**
     * Overwritten by the ad_type argument to init, so this default only matters if the URLs are
     * built without init.
     */
    private int ad_type = AD_URL_NEW;

    private int mUseLoading = AD_NEW_LOADING_SHOW;

    /**
     * mDeviceId and mUserId may arrive empty from the short constructors; init fills them before
     * the URLs are built.
     */
    private String mSlotId;
    private String mDeviceId;//device_id
    private String mUserId;//userId
    private String mAppKey;//每个app都不一样
    private String mAppSecret;//每个app都不一样

    /**
     * md, nonce, timestamp, signature and imei are recomputed on every loadAd and are only read
     * while that request is being built.
     */
    private String md;
    /**
     * Computed as (random*9+1)*100000, giving 100000 up to just under 1000000, so it always has
     * six digits; for example random 0.5 gives 5.5*100000 = 550000.
     */
    private int nonce;//六位数
    private long timestamp;//当前时间戳
    private String signature;
    /**
     * Built by initUrl; the common URL is what show loads when no activity URL has been received,
     * while the more URL is only exposed through its getter.
     */
    private String mCommEngineUrl;
    private String mMoreEngineUrl;
    private String imei;

    //插入广告时的 HTML容器
    private AdWebView mInsertWebView;
    //插入广告时的WebViewClient
    AdWebViewClient mInsertAdWebViewClient;

    //弹框广告的HTML容器
    private AdWebView mActivityWebView;//普通广告
    //弹框广告的HTML容器
    private AdWebView mRewardWebView;//更多权益
    //普通广告
    private BasePopupView mActivityDialog;
    //更多权益
    private BasePopupView mRewardDialog;
    /**
     * Created by setWebviewClient; show marks the activity client with setNeedClearHistory(true)
     * before each dialog load.
     */
    private AdWebViewClient mActivityWebViewClient;
    private AdWebViewClient mRewardWebViewClient;

    protected String getAppKey() {
        return mAppKey;
    }

    protected String getSlotId() {
        return mSlotId;
    }

    protected String getDeviceId() {
        return mDeviceId;
    }

    protected String getUserId() {
        return mUserId;
    }

    protected FrameLayout getAdWrap() {
        return mAdWrap;
    }

    protected String getCommEngineUrl() {
        return mCommEngineUrl;
    }

    protected String getMoreEngineUrl() {
        return mMoreEngineUrl;
    }

    public int getAd_type() {
        return ad_type;
    }

    /**
     * Delegates with empty user and device ids, which init later replaces with the phone
     * signature.
     */
    public Ad(String activityHost, String slot_id) {
        this(activityHost,slot_id, "", "", AD_NEW_LOADING_SHOW);

    }

    /**
     * 初始化一个广告管理器对象
     *
     *
     * @param activityHost activity
     * @param slot_id
     * @param userId
     */
    public Ad(String activityHost,String slot_id, String userId) {
        this(activityHost,slot_id, userId, "", AD_NEW_LOADING_SHOW);
    }

    /**
     * 初始化一个广告管理器对象
     *  @param activityHost activity
     * @param slot_id
     * @param userId
     * @param device_id
     */
    public Ad(String activityHost,String slot_id, String userId, String device_id) {
        this(activityHost,slot_id, userId, device_id, AD_NEW_LOADING_SHOW);
    }

    /**
     * 初始化接入方式-----获取app_key
     * @param activityHost
     * @param slot_id        在推啊平台注册的捆绑id
     * @param user_id        用户的id，请先自行生成，生成后可放到 userDefaults 中，之后都用这个id
     * @param uid            系统的唯一表示
     * @param useLoading     0不loading  1loading
     */
    public Ad(String activityHost,String slot_id, String user_id, String uid, int useLoading) {
        // If the manifest has no meta-data bundle, getString is called on null and the exception
        // is swallowed, leaving key and secret null; loadAd retries the lookup later.
        try {
            ApplicationInfo info = FoxBaseUtils.getApp().getPackageManager()
                    .getApplicationInfo(FoxBaseUtils.getApp().getPackageName(),
                            PackageManager.GET_META_DATA);
            mAppKey = info.metaData.getString("TUIA_APPKEY");
            mAppSecret = info.metaData.getString("TUIA_APPSECRET");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The shared config receives the values even when they are null, and loadAd sets them
        // again once they are known.
        TuiaAdConfig.setAppKey(mAppKey);
        TuiaAdConfig.setAppSecret(mAppSecret);
        mActivityHost = activityHost;
        mSlotId = slot_id;
        mUserId = user_id;
        mDeviceId = uid;

        mUseLoading = useLoading;
    }

    /**
     * 初始化接入方式-----更改app_key，app_secret  获取nonce摘要
     * @param appKey
     * @param appSecret
     */
    public void setConfigInfo(String appKey, String appSecret) {
        // Both values must be non-empty, otherwise neither is changed, so key and secret always
        // stay a matching pair. URLs already built by init keep the old key until initUrl runs
        // again, for example through resetSlotId.
        if (!FoxBaseCommonUtils.isEmpty(appKey) && !FoxBaseCommonUtils.isEmpty(appSecret)) {
            mAppKey = appKey;
            mAppSecret = appSecret;
            TuiaAdConfig.setAppKey(mAppKey);
            TuiaAdConfig.setAppSecret(mAppSecret);
        }
    }

    /**
     * 初始化广告管理器
     *
     * @param activity      上下文
     * @param ad_wrap       插入广告包裹层，若为弹框广告，请传null
     * @param ad_type       广告模式，1为老地址，2为新地址
     * @param adCallBack
     */
    public void init(Activity activity, FrameLayout ad_wrap, int ad_type, AdCallBack adCallBack) {
        // All four assignments come first because initUrl, initWebView and the dialog builders
        // read them.
        mActivity = activity;
        mAdWrap = ad_wrap;
        mAdCallBack = adCallBack;
        this.ad_type = ad_type;

        // The device id is resolved before initUrl because both ids are formatted into the engine
        // URLs.
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = TuiaUtil.getPhoneSign(mActivity);
        }

        // With no user id given, the device id doubles as the user id, so the userId parameter is
        // only empty when getPhoneSign also returns empty.
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = mDeviceId;
        }
        AdLogUtils.vTag(TAG,"deviceId====>" + mDeviceId);
        // initUrl reads getAdWrap() for the isEmbed parameter, which is why mAdWrap is assigned
        // above.
        initUrl();
        AdLogUtils.vTag(TAG,"mCommEngineUrl====>" + mCommEngineUrl);

        // The WebViews must exist before the dialogs are built, since each dialog wraps one, and
        // before setWebviewClient attaches clients to them.
        initWebView();

        // Dialog mode builds the activity, reward and prize dialogs; embedded mode skips the
        // activity dialog and instead puts the insert WebView into the wrap layout, keeping the
        // reward and prize dialogs.
        if (mAdWrap == null) {
            initDialogAd(DIALOG_AD_TYPE_ACTIVITY);//普通广告
            initDialogAd(DIALOG_AD_TYPE_REWARD);//跳转更多权益
            initMyPrizeDialog();//我的奖品
        } else {
            initDialogAd(DIALOG_AD_TYPE_REWARD);//跳转更多权益
            initInsertAd();
            initMyPrizeDialog();//我的奖品
        }
        // Covers only the activity and reward WebViews; the insert WebView received its clients in
        // initInsertAd.
        setWebviewClient();

        //这个接口作为激活上报
        MaidianUtil.build("init", this)
                .post();

        // The keyboard listener reads the dialogs and WebViews created above, so it is registered
        // last.
        registerSoftInput(activity);
    }

    /**
     * 初始化广告地址
     */
    private void initUrl() {
        // Every URL carries the same SDK name and code plus key, slot, user, device and loading;
        // the new templates add isEmbed, filled with "true" in embedded mode and "false" in dialog
        // mode.
        switch (ad_type) {
            case AD_URL_OLD:
                mCommEngineUrl = String.format(ROOT_AD_PATH_COMM_OLD, "1.8.1.3", 1813, mAppKey, mSlotId, mUserId, mDeviceId, mUseLoading);
                mMoreEngineUrl = String.format(ROOT_AD_PATH_MORE_OLD, "1.8.1.3", 1813, mAppKey, mSlotId, mUserId, mDeviceId, mUseLoading);
                break;
            case AD_URL_NEW:
                mCommEngineUrl = String.format(ROOT_AD_PATH_COMM, "1.8.1.3", 1813, mAppKey, mSlotId, mUserId, mDeviceId, mUseLoading, getAdWrap() != null);
                mMoreEngineUrl = String.format(ROOT_AD_PATH_MORE, "1.8.1.3", 1813, mAppKey, mSlotId, mUserId, mDeviceId, mUseLoading, getAdWrap() != null);
                break;
        }
    }

    public void loadAd(Activity context, boolean isLoadCache) {
        // Only IllegalStateException is caught around the request setup, so any other runtime
        // exception raised while building the request reaches the caller.
        try {
            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest->start");
            // This retries the meta-data lookup for when the constructor could not read the key
            // and secret. A failed lookup (no package, no meta-data) is ignored, and the empty check
            // below then reports the failure.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                try {
                    ApplicationInfo info = FoxBaseUtils.getApp().getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    mAppKey = info.metaData.getString("TUIA_APPKEY");
                    mAppSecret = info.metaData.getString("TUIA_APPSECRET");
                } catch (Exception e) {

                }
            }

            // Slot id, key and secret are all required; when any is missing the method returns
            // before any network call, and reports failure only if a callback is set.
            if (FoxBaseCommonUtils.isEmpty(mSlotId)
                    || FoxBaseCommonUtils.isEmpty(mAppKey)
                    || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                if (mAdCallBack != null) {
                    FoxBaseLogger.jLog().d(TAG + "——>onFailedToReceiveAd:" + "app_key app_secret or adslot_id not set");
                    mAdCallBack.onFailedToReceiveAd();
                }
                return;
            }

            // Refreshes the shared config in case the retried lookup above produced new values.
            TuiaAdConfig.setAppKey(mAppKey);
            TuiaAdConfig.setAppSecret(mAppSecret);

            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest");

            // md comes from the context and is part of both the signed text and the request
            // parameters.
            md = FoxBaseCommonUtils.getMD(context);
            nonce = (int) ((Math.random() * 9 + 1) * 100000);
            timestamp = System.currentTimeMillis();
            // The digest input is appSecret, md, nonce and timestamp joined in exactly this order
            // and form, so changing a name or the order changes the signature.
            signature = FoxBaseCommonUtils.sha1("appSecret=" + mAppSecret
                    + "&md=" + md + "&nonce=" + nonce
                    + "&timestamp=" + timestamp);
            imei = FoxBaseCommonUtils.getIMEI();

            // Posted to the ad serving endpoint; the secret itself is never sent, only the
            // signature derived from it.
            PostRequest<String> request = OkGo.<String>post("https://engine.tuia.cn/index/serving");

            // Parameters are added in the same call chain; device_id is the IMEI text, and string
            // concatenation turns a null IMEI into the text "null".
            request.params("adslotId", mSlotId)
                    .params("appKey", mAppKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("sourceType", "1")
                    .params("isimageUrl", "1")
                    .params("device_id", imei + "");

            // userId is sent only when non-empty, which after init holds unless the device id was
            // empty too.
            if (!FoxBaseCommonUtils.isEmpty(mUserId)) {
                request.params("userId", mUserId);
            }

            // The request runs asynchronously, so loadAd returns before data is set; callers learn
            // the result through onReceiveAd or onFailedToReceiveAd.
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // A missing response or an empty body counts as failure, the same as a
                        // parse error or a rejected bean.
                        if (response == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                            //加载失败
                            if (mAdCallBack != null) {
                                mAdCallBack.onFailedToReceiveAd();
                            }
                            return;
                        }
                        FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onSuccess:" + response.body());
                        AdResponseBean bean = FoxBaseGsonUtil.GsonToBean(response.body(), AdResponseBean.class);
                        // Data is accepted only when it is present and isSdkType() is true;
                        // anything else reports failure and keeps the previous data.
                        if (bean != null && bean.getData() != null && bean.getData().isSdkType()) {
                            data = bean.getData();
                            //拼接上用户ID参数
                            if (data != null) {

                                // The user id is appended only when both it and the activity URL
                                // are non-empty; a URL with no query gets "?userId=u1", one that
                                // already has a query gets "&userId=u1".
                                if (!FoxBaseCommonUtils.isEmpty(data.getActivityUrl())
                                        && !FoxBaseCommonUtils.isEmpty(mUserId)) {
                                    if (data.getActivityUrl().contains("?")) {
                                        data.setActivityUrl(data.getActivityUrl() + "&userId=" + mUserId);
                                    } else {
                                        data.setActivityUrl(data.getActivityUrl() + "?userId=" + mUserId);
                                    }
                                }
                                //这里拿到url 标记一下 未曝光未点击
                                is_exposure = false;
                                // Both report flags are cleared for the newly received ad, so its
                                // exposure and its click can each be reported once even if the
                                // previous ad was already reported.
                                is_clicked = false;
                                //回调---激活弹窗
                                if (mAdCallBack != null) {
                                    // The plain onReceiveAd fires for every callback; a
                                    // DefaultAdCallBack additionally receives the data through its
                                    // overload.
                                    mAdCallBack.onReceiveAd();
                                    if (mAdCallBack instanceof DefaultAdCallBack) {
                                        ((DefaultAdCallBack) mAdCallBack).onReceiveAd(data);
                                    }
                                }

                                // With isLoadCache true the ad is only prefetched, and the caller
                                // must call show() later to display it.
                                if (!isLoadCache) {
                                    show();
                                }
                            }
                        } else {
                            //加载失败
                            if (mAdCallBack != null) {
                                mAdCallBack.onFailedToReceiveAd();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or handling the body is turned into a
                        // failure callback rather than propagating.
                        if (mAdCallBack != null) {
                            mAdCallBack.onFailedToReceiveAd();
                        }
                    }
                }

                // Network and HTTP errors also end in onFailedToReceiveAd, after the exception is
                // logged.
                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onError:" + (response != null ? response.getException() : ""));
                    //加载失败
                    if (mAdCallBack != null) {
                        mAdCallBack.onFailedToReceiveAd();
                    }

                }
            });

        } catch (IllegalStateException e) {
            FoxBaseLogger.jLog().d(TAG + "——>loadAdRequest——>onException:" + (e != null ? e.getCause() : ""));
            e.printStackTrace();
        }
    }

    /**
     * Ad 展示AD  上报曝光once
     */
    public void adExposed() {
        // The flag is set even when doResponse sends nothing (no data or no URL), so a later call
        // for the same ad does not retry; a new successful load clears it.
        if (!is_exposure) {//防止多次重复上报
            doResponse(0);
            is_exposure = true;
        }
    }

    /**
     * Ad 点击AD  上报点击once
     */
    private void adClicked() {
        // Called by show whenever it loads the received activity URL, so the first show after each
        // load reports one click.
        if (!is_clicked) {
            doResponse(1);
            is_clicked = true;
        }
    }

    /**
     * @param logType 上报的行为   0：曝光，1：点击
     */
    private void doResponse(int logType) {
        try {
            // Without data there are no report URLs, so nothing is sent.
            if (data == null) {
                return;
            }
            String url = null;
            // Only 0 (exposure) and 1 (click) map to a URL; any other value leaves url null and
            // returns at the empty check.
            if (logType == 0) {
                url = data.getReportExposureUrl();
            } else if (logType == 1) {
                url = data.getReportClickUrl();
            }

            if (FoxBaseCommonUtils.isEmpty(url)) {
                return;
            }
            FoxBaseLogger.jLog().d(TAG + "——>doResponse——>logType:" + logType + "——>url:" + url);
            // Fire-and-forget: the response is ignored and a failure is not retried.
            OkGo.<String>post(url)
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

    /**
     * 重新设置slotId
     *
     * @param slotId
     */
    public void resetSlotId(String slotId) {
        // Rebuilds both engine URLs with the new slot and the current key, ids, loading flag and
        // wrap state; already received data is kept and nothing is reloaded.
        mSlotId = slotId;
        initUrl();
    }

    /**
     * 显示广告
     */
    public void show() {
        // Guards against calls before init or after the activity has started finishing.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // Dialog mode loads into the activity WebView and opens its dialog; embedded mode only
        // loads into the insert WebView already placed in the wrap.
        if (mAdWrap == null) {
            //弹窗广告
            if (mActivityWebViewClient != null) {
                mActivityWebViewClient.setNeedClearHistory(true);
            }
            //  第一次弹窗显示时的数据加载
            if (mActivityWebView != null) {
                // A received activity URL is preferred and counts as a click; without one the
                // common engine URL is loaded, and no click is reported.
                if (data != null && !FoxBaseCommonUtils.isEmpty(data.getActivityUrl())) {
                    adClicked();
                    mActivityWebView.loadUrl(data.getActivityUrl());
                } else {
                    mActivityWebView.loadUrl(mCommEngineUrl);
                }
                // The dialog is shown after loadUrl, and its onShow callback resizes the WebView
                // for the current orientation.
                mActivityDialog.show();
            }
        } else {
            //  第一次的数据加载------视频广告，信息流广告
            if (mInsertWebView != null) {

                // Same choice as in dialog mode, but no dialog is opened because the WebView is
                // already visible inside the wrap layout.
                if (data != null && !FoxBaseCommonUtils.isEmpty(data.getActivityUrl())) {
                    adClicked();
                    mInsertWebView.loadUrl(data.getActivityUrl());

                } else {
                    mInsertWebView.loadUrl(mCommEngineUrl);

                }
            }
        }
        // The "show" event is posted even when no WebView was loaded.
        MaidianUtil.build("show", this).post();
        FoxBaseLogger.jLog().d(TAG + "——>show()");
    }

    /**
     * 隐藏广告
     */
    public void hide() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        //隐藏广告
        if (mRewardDialog != null && mRewardDialog.isShow()) {
            // Each dialog is dismissed only if showing, so repeated hide calls are harmless; the
            // embedded insert WebView is left as it is.
            mRewardDialog.dismiss();
        }

        if (mActivityDialog != null && mActivityDialog.isShow()) {
            mActivityDialog.dismiss();
        }
        if (mMyPrizeDialog != null && mMyPrizeDialog.isShow()) {
            mMyPrizeDialog.dismiss();
        }

        // Posted whenever the activity is usable, whether or not any dialog was open.
        MaidianUtil.build("hide", this).post();
        FoxBaseLogger.jLog().d(TAG + "——>hide()");
    }

    /**
     * 注册软键盘变化监听
     */
    private void registerSoftInput(Activity activity) {
        // Both keyboard calls are wrapped so that a failure here does not stop init.
        try {
            FoxBaseKeyboardUtils.fixAndroidBug5497(activity);
            // The listener shifts each affected page up by half the reported height over 200 ms; a
            // height of 800 gives translationY -400, and a height of 0 moves the page back to 0.
            FoxBaseKeyboardUtils.registerSoftInputChangedListener(activity, new FoxBaseKeyboardUtils.OnSoftInputChangedListener() {
                @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public void onSoftInputChanged(int height) {
                    try {
                        // The prize page is shifted only in embedded mode (no activity dialog) and
                        // only while the prize dialog is showing.
                        if (mActivityDialog == null
                                && mMyPrizeDialog != null
                                && mMyPrizeDialog.isShow()) {
                            //我的奖品处于开启状态
                            WebView webView = ((AdMyPrizeDialog) mMyPrizeDialog).getAdWebView();
                            if (webView != null
                                    && webView.getParent() != null) {
                                if (webView.getParent() instanceof FrameLayout) {
                                    FrameLayout pageView = (FrameLayout) webView.getParent();
                                    pageView.animate()
                                            .translationY(-height / 2)
                                            .setDuration(200)
                                            .setInterpolator(new OvershootInterpolator(0f))
                                            .start();
                                }
                            }

                        }

                        // The reward page moves whenever the reward WebView is attached to a
                        // FrameLayout, whether or not the reward dialog is currently open.
                        if (mRewardDialog != null
                                && mRewardWebView.getParent() != null) {
                            //更多权益处于开启状态
                            if (mRewardWebView.getParent() instanceof FrameLayout) {
                                FrameLayout pageView = (FrameLayout) mRewardWebView.getParent();
                                pageView.animate()
                                        .translationY(-height / 2)
                                        .setDuration(200)
                                        .setInterpolator(new OvershootInterpolator(0f))
                                        .start();
                            }
                        }
                        // The activity page moves only once the reward dialog is dismissed, so
                        // both pages are not shifted for the reward overlay.
                        if (mRewardDialog != null
                                && mRewardDialog.isDismiss()
                                && mActivityWebView != null
                                && mActivityWebView.getParent() != null) {
                            //更多权益已关闭，普通广告
                            if (mActivityWebView.getParent() instanceof FrameLayout) {
                                FrameLayout pageView = (FrameLayout) mActivityWebView.getParent();
                                pageView.animate()
                                        .translationY(-height / 2)
                                        .setDuration(200)
                                        .setInterpolator(new OvershootInterpolator(0f))
                                        .start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dialog mode gets the activity WebView, embedded mode the insert WebView; the reward WebView
     * is created in both modes.
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private void initWebView() {
        //弹窗广告
        if (mAdWrap == null) {
            mActivityWebView = new AdWebView(mActivity, DIALOG_AD_TYPE_ACTIVITY);
            mActivityWebView.setHorizontalScrollBarEnabled(false);
            mActivityWebView.setVerticalScrollBarEnabled(false);
            mActivityWebView.setScrollContainer(false);
        } else {
            mInsertWebView = new AdWebView(mActivity, 300);
            mInsertWebView.setHorizontalScrollBarEnabled(false);
            mInsertWebView.setVerticalScrollBarEnabled(false);
            mInsertWebView.setScrollContainer(false);
        }
        mRewardWebView = new AdWebView(mActivity, DIALOG_AD_TYPE_REWARD);
        mRewardWebView.setHorizontalScrollBarEnabled(false);
        mRewardWebView.setVerticalScrollBarEnabled(false);
        mRewardWebView.setScrollContainer(false);
        // The page's "rewardClose" bridge call dismisses the reward dialog; the data is ignored
        // and the callback function is never invoked.
        mRewardWebView.registerHandler("rewardClose", new BridgeHandler() {
            //更多权益-关闭按钮
            @Override
            public void handler(String data, CallBackFunction function) {
                if (mRewardDialog != null) {
                    mRewardDialog.dismiss();
                }
            }
        });
    }

    /**
     * Each WebView gets its own chrome client, web view client and callback pair, all holding this
     * Ad.
     */
    private void setWebviewClient() {
        //弹框广告
        if (mActivityWebView != null) {

            // The dialog WebView has its chrome client set before its web view client, the same
            // order used for the other two WebViews.
            mActivityWebView.setWebChromeClient(new AdWebChromeClient(this));

            H5CallBackImpl h5CallBack = new H5CallBackImpl(this);
            WebViewCallBackImpl webViewCallBack = new WebViewCallBackImpl(this);

            mActivityWebViewClient = new AdWebViewClient(this, mActivityWebView, webViewCallBack, h5CallBack);
            mActivityWebView.setWebViewClient(mActivityWebViewClient);
        }
        if (mRewardWebView != null) {

            mRewardWebView.setWebChromeClient(new AdWebChromeClient(this));

            H5CallBackImpl h5CallBack = new H5CallBackImpl(this);
            WebViewCallBackImpl webViewCallBack = new WebViewCallBackImpl(this);

            mRewardWebViewClient = new AdWebViewClient(this, mRewardWebView, webViewCallBack, h5CallBack);
            mRewardWebView.setWebViewClient(mRewardWebViewClient);
        }
    }

    protected AdWebViewClient getActivityWebViewClient() {
        return mActivityWebViewClient;
    }

    protected AdWebViewClient getRewardWebViewClient() {
        return mRewardWebViewClient;
    }

    protected AdWebViewClient getInsertAdWebViewClient() {
        return mInsertAdWebViewClient;
    }

    /**
     * Requires mAdWrap to be non-null and mInsertWebView to exist, both guaranteed in the embedded
     * branch of init.
     */
    private void initInsertAd() {
        //视频广告，信息流广告
        H5CallBackImpl h5CallBack = new H5CallBackImpl(this);
        // The insert WebView gets the same kind of clients as the dialog WebViews, so
        // setWebviewClient skips it.
        WebViewCallBackImpl webViewCallBack = new WebViewCallBackImpl(this);
        mInsertWebView.setWebChromeClient(new AdWebChromeClient(this));
        mInsertAdWebViewClient = new AdWebViewClient(this, mInsertWebView, webViewCallBack, h5CallBack);
        mInsertWebView.setWebViewClient(mInsertAdWebViewClient);

        //将webview加入FrameLayout
        if (mInsertWebView.getParent() != null) {
            ((ViewGroup) mInsertWebView.getParent()).removeAllViews();
        }
        // A previous parent is emptied with removeAllViews first, which removes all of that
        // parent's children, not only this WebView.
        mAdWrap.addView(mInsertWebView);
        // The cast holds because adding to a FrameLayout gives the child FrameLayout.LayoutParams;
        // the WebView then fills the wrap and is centred.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mInsertWebView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        mInsertWebView.setLayoutParams(layoutParams);
    }

    /**
     * 根据类型：普通广告或更多权益展示dialog插入H5
     *
     * @param type
     */
    private void initDialogAd(int type) {
        // Any type other than DIALOG_AD_TYPE_ACTIVITY is treated as the reward dialog.
        AdWebView webview = type == DIALOG_AD_TYPE_ACTIVITY ? mActivityWebView : mRewardWebView;
        if (type == DIALOG_AD_TYPE_ACTIVITY) {
            // Back, outside touches and drag never close this dialog by themselves; the host's
            // back key goes through onKeyBack instead.
            mActivityDialog = new XPopup.Builder(mActivity)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoDismiss(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .setPopupCallback(new XPopupCallback() {
                        @Override
                        public void onShow() {
                            // Resizing on each show picks up an orientation change made since the
                            // dialog was built.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            mActivityDialog.setLayoutParams(params);
                            resetWebViewSize(DIALOG_AD_TYPE_ACTIVITY);

                            if (mAdCallBack != null) {
                                mAdCallBack.onActivityShow();
                            }
                        }

                        @Override
                        public void onDismiss() {
                            if (mAdCallBack != null) {
                                mAdCallBack.onActivityClose();
                            }
                        }
                    })
                    .asCustom(new AdActivityDialog(mActivity, webview));

            // Sets the dialog and content sizes once at build time; onShow later adjusts the
            // WebView inside.
            resetDialogSize(DIALOG_AD_TYPE_ACTIVITY);//设置弹窗宽高

        } else {
            // No shadow, focus requested, and no keyboard move-up; the keyboard listener in
            // registerSoftInput shifts this page instead.
            mRewardDialog = new XPopup.Builder(mActivity)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoDismiss(false)
                    .enableDrag(false)
                    .hasShadowBg(false)
                    .isRequestFocus(true)
                    .autoOpenSoftInput(false)
                    .moveUpToKeyboard(false)
                    .setPopupCallback(new XPopupCallback() {
                        @Override
                        public void onShow() {
                            // Same per-show resize as the activity dialog, so a rotation while
                            // closed is handled.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            mRewardDialog.setLayoutParams(params);
                            resetWebViewSize(DIALOG_AD_TYPE_REWARD);
                            if (mAdCallBack != null) {
                                mAdCallBack.onRewardShow();
                            }
                        }

                        @Override
                        public void onDismiss() {
                            AdLogUtils.vTag(TAG,"mRewardDialog  onDismiss");
                            // The dismiss chain hides the back view, tells the pages that more
                            // benefits closed, returns focus to the activity dialog, notifies the
                            // callback and resets the prepare flag.
                            if (mRewardDialog != null
                                    && mRewardDialog instanceof AdRewardDialog
                                    && ((AdRewardDialog) mRewardDialog).getBack() != null) {
                                ((AdRewardDialog) mRewardDialog).getBack().setVisibility(View.GONE);
                            }


                            if (mActivityWebView != null) {
                                // Sends an empty JSON object to the page's "moreBenefits" handler;
                                // the insert page is also told to close its H5 modal.
                                mActivityWebView.callHandler("moreBenefits", new JSONObject().toString(), new DefaultCallBackFunction());
                            }
                            if (mInsertWebView != null) {
                                mInsertWebView.callHandler("moreBenefits", new JSONObject().toString(), new DefaultCallBackFunction());
                                mInsertWebView.callHandler("closeH5Modal", null, null);
                            }

                            // Focus goes back to the activity dialog so that key events reach it
                            // again once the reward dialog closes.
                            if (mActivityDialog != null) {
                                mActivityDialog.setFocusableInTouchMode(true);
                                mActivityDialog.requestFocus();
                            }


                            if (mAdCallBack != null) {
                                //更多权益销毁
                                mAdCallBack.onRewardClose();
                            }

                            // The cast relies on the dialog having been built with an
                            // AdRewardDialog by asCustom below.
                            if (mRewardDialog != null) {
                                ((AdRewardDialog) mRewardDialog).setPrepareShow(false);
                            }
                        }
                    })
                    .asCustom(new AdRewardDialog(mActivity, webview));


            // Same sizing as the activity dialog, applied to the reward dialog.
            resetDialogSize(DIALOG_AD_TYPE_REWARD);//设置弹窗宽高
        }
    }

    /**
     * The prize dialog creates its own WebView inside AdMyPrizeDialog, which onKeyBack and the
     * keyboard listener reach through getAdWebView.
     */
    private void initMyPrizeDialog() {
        mMyPrizeDialog = new XPopup.Builder(mActivity)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .autoDismiss(false)
                .enableDrag(false)
                .hasShadowBg(true)
                .setPopupCallback(new XPopupCallback() {
                    @Override
                    public void onShow() {
                        if (mAdCallBack != null) {
                            mAdCallBack.onPrizeShow();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        if (mAdCallBack != null) {
                            mAdCallBack.onPrizeClose();
                        }
                    }
                })
                .asCustom(new AdMyPrizeDialog(mActivity));
    }

    /**
     * The typeAd argument is ignored; in embedded mode nothing is resized, otherwise every
     * existing dialog and its WebView is resized.
     */
    @Deprecated
    public void resetAdSize(int typeAd) {
        if (mAdWrap != null) {
            return;
        }

        if (mRewardDialog != null) {
            resetDialogSize(DIALOG_AD_TYPE_REWARD);//设置弹窗宽高
            resetWebViewSize(DIALOG_AD_TYPE_REWARD);
        }

        if (mActivityDialog != null) {
            resetDialogSize(DIALOG_AD_TYPE_ACTIVITY);//设置弹窗宽高
            resetWebViewSize(DIALOG_AD_TYPE_ACTIVITY);
        }
    }

    /**
     * 重置dialog大小
     *
     * @param type 100 普通广告
     *             200 更多权益
     */
    private void resetDialogSize(int type) {
        // Exceptions, such as a dialog that was never built, are swallowed and leave the sizes
        // unchanged.
        try {
            BasePopupView dialog = (type == DIALOG_AD_TYPE_ACTIVITY) ? mActivityDialog : mRewardDialog;

            // The outer popup fills the screen, and its content view is sized to the full screen
            // for the current orientation.
            dialog.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getPopupContentView().getLayoutParams();
            // Portrait on a 1080x2340 screen gives 1080 wide by 2340 high; landscape swaps them to
            // 2340 by 1080.
            if (FoxBaseScreenUtils.isPortrait()) {
                layoutParams.width = TuiaUtil.getScreenShortSide();
                layoutParams.height = TuiaUtil.getScreenLongSide();
            } else {
                layoutParams.width = TuiaUtil.getScreenLongSide();
                layoutParams.height = TuiaUtil.getScreenShortSide();
            }
            dialog.getPopupContentView().setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置webview大小
     *
     * @param type
     */
    private void resetWebViewSize(int type) {
        // The WebView is looked up by id inside the dialog; if it is not found, nothing changes.
        try {
            AdWebView webView;
            if (type == DIALOG_AD_TYPE_ACTIVITY) {
                webView = mActivityDialog.findViewById(R.id.ad_webView);
            } else {
                webView = mRewardDialog.findViewById(R.id.ad_webView);
            }

            if (webView != null) {

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                if (FoxBaseScreenUtils.isPortrait()) {
                    layoutParams.width = TuiaUtil.getScreenShortSide();
                    // In portrait the height excludes the status bar and, when a navigation bar is
                    // supported and visible, that bar too: long side 2340, status 80, nav 130
                    // gives 2130, or 2260 without the nav bar.
                    layoutParams.height = (FoxBaseBarUtils.isSupportNavBar() && FoxBaseBarUtils.isNavBarVisible(mActivity)) ?
                            (TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getStatusBarHeight() - FoxBaseBarUtils.getNavBarHeight()) :
                            TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getStatusBarHeight();
                    layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
                    layoutParams.gravity = Gravity.TOP;
                } else {
                    // In landscape the width is scaled down to keep a portrait-shaped page
                    // centred, with height being the short side minus the status bar.
                    layoutParams.height = TuiaUtil.getScreenShortSide() - FoxBaseBarUtils.getStatusBarHeight();
                    //全面屏的情况
                    if (FoxBaseBarUtils.isSupportNavBar()) {
                        // With short 1080, long 2340 and nav 130: scaleY = 2210/1080 ≈ 2.046,
                        // width = 950/2.046 ≈ 464; without a nav bar scaleY = 2340/1080 ≈ 2.167
                        // and width ≈ 498.
                        float scaleY = (TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getNavBarHeight()) / (float) TuiaUtil.getScreenShortSide();
                        layoutParams.width = (int) ((TuiaUtil.getScreenShortSide() - FoxBaseBarUtils.getNavBarHeight()) / scaleY);
                    } else {
                        float scaleY = TuiaUtil.getScreenLongSide() / (float) TuiaUtil.getScreenShortSide();
                        layoutParams.width = (int) (TuiaUtil.getScreenShortSide() / scaleY);
                    }
                    layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;//设置webview水平居中
                }
                webView.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 销毁广告管理器
     */
    public void destroy() {
        // After this the WebViews and dialogs are null, so show loads nothing and hide finds
        // nothing open until init runs again.
        try {
            FoxBaseLogger.jLog().d(TAG + "——>destroy");
            // The event is posted first, while the data and ids are still in place.
            MaidianUtil.build("destroy", this).post();
            try {
                // Each WebView is blanked, its history cleared, its parent emptied and the view
                // destroyed before the reference is dropped.
                if (mActivityWebView != null) {
                    mActivityWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    mActivityWebView.clearHistory();
                    if (mActivityWebView.getParent() != null) {
                        ((ViewGroup) mActivityWebView.getParent()).removeAllViews();
                    }
                    mActivityWebView.destroy();
                    mActivityWebView = null;
                }
                if (mRewardWebView != null) {
                    mRewardWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    mRewardWebView.clearHistory();
                    if (mRewardWebView.getParent() != null) {
                        ((ViewGroup) mRewardWebView.getParent()).removeAllViews();
                    }
                    mRewardWebView.destroy();
                    mRewardWebView = null;
                }
                if (mInsertWebView != null) {
                    mInsertWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    mInsertWebView.clearHistory();
                    if (mInsertWebView.getParent() != null) {
                        ((ViewGroup) mInsertWebView.getParent()).removeAllViews();
                    }
                    mInsertWebView.destroy();
                    mInsertWebView = null;
                }
                // Dialogs are dismissed after their WebViews are destroyed and then released.
                if (mActivityDialog != null) {
                    mActivityDialog.dismiss();
                    mActivityDialog = null;
                }
                if (mRewardDialog != null) {
                    mRewardDialog.dismiss();
                    mRewardDialog = null;
                }
                if (mMyPrizeDialog != null) {
                    mMyPrizeDialog.dismiss();
                    mMyPrizeDialog = null;
                }

                // Runs only when init had set an activity.
                if (mActivity != null) {
                    FoxBaseKeyboardUtils.fixSoftInputLeaks(mActivity);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 返回键
     *
     * @param keyCode
     * @param event
     * @return
     */
    public boolean onKeyBack(int keyCode, KeyEvent event) {
        // Returns true when the back press was consumed, checking the open dialogs in order:
        // prize, then reward, then activity.
        try {
            // Other keys are never consumed.
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }

            // The prize page first steps back through its own history; only with no history left
            // does back close the dialog and blank the page.
            if (mMyPrizeDialog != null && mMyPrizeDialog.isShow()) {
                //我的奖品处于开启状态

                WebView webView = ((AdMyPrizeDialog) mMyPrizeDialog).getAdWebView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                mMyPrizeDialog.dismiss();
                if (webView != null) {
                    webView.loadUrl(BLANK_URL);
                    webView.clearHistory();
                }
                return true;
            }


            // The reward dialog closes at once, whatever its page history, and its WebView history
            // is cleared.
            if (mRewardDialog != null && mRewardDialog.isShow()) {
                //更多权益处于开启状态
                mRewardDialog.dismiss();
                if (mRewardWebView != null) {
                    mRewardWebView.clearHistory();
                }
                return true;
            }
            // In dialog mode with new URLs, while more benefits is open and no detail page is
            // showing, back only closes the H5 layer and clears the flag, leaving the dialog open.
            if (mActivityDialog != null && mActivityDialog.isShow()) {
                //普通广告处于开启状态
                if (mAdWrap == null && isRewadShow && !isLandPageShow && getAd_type() == AD_URL_NEW) {
                    //点击了更多权益--未到详情页--关闭H5弹层
                    mActivityWebView.callHandler("closeH5Modal", null, null);
                    setRewadShow(false);
                    return true;
                }
                // With history present, a local file page closes the dialog instead of going back,
                // while any other page steps back through AdWebView's back().
                if (mActivityWebView != null && mActivityWebView.canGoBack()) {
                    //如果网页加载本地页面，直接退出
                    if (mActivityWebView.getUrl().startsWith("file://")) {
                        if (mActivityWebView != null) {
                            mActivityWebView.loadUrl(BLANK_URL);
                            mActivityWebView.clearHistory();
                        }
                        mActivityDialog.dismiss();
                        return true;
                    } else {
                        mActivityWebView.back();
                        return true;
                    }
                }

                // With no history left, the page is blanked and the dialog closed.
                if (mActivityWebView != null) {
                    mActivityWebView.loadUrl(BLANK_URL);
                    mActivityWebView.clearHistory();
                }
                mActivityDialog.dismiss();
                return true;
            }
            // False when no dialog is showing, so the host activity handles back as usual.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
