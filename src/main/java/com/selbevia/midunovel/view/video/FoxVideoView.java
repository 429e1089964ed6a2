/*
 * Requests a reward-video ad URL from an ad engine over HTTP and opens it in FoxActivity,
 * reporting each stage to a FoxVideoListener. loadAd fetches the URL and caches it in mUrl. A
 * later openNewVideoTask(context, true) opens the cached URL once, while false or an empty cache
 * starts a fresh request whose success opens the page directly. A per-instance key registers this
 * object with FoxListenerManager, tags the network request and is handed to FoxActivity, and
 * update receives the close events routed back by that key. Call destory when finished so the
 * observer is removed and pending requests with that tag are cancelled.
 */
package com.selbevia.midunovel.view.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.blankj.utilcode.util.PhoneUtils;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.tools.LocalPackageProvider;
import com.selbevia.midunovel.view.video.model.EngineResponse;
import com.selbevia.midunovel.view.video.util.CommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;

import java.util.UUID;

public class FoxVideoView implements FoxListenerObserver {
    private String mUserId;
    private String mAppId;
    private String mAppKey;
    private String mSlotId;
    private String mDeviceId;
    private FoxVideoListener mFoxVideoListener;
    private Context mContext;
    /**
     * Engine URL kept from a successful request. checkLocalData reports whether it is set, and
     * openNewVideoTask(Context, boolean) clears it after opening.
     */
    private String mUrl;
    /**
     * Assigned only once getUrl passes its key and slot checks. Before that it stays null and
     * destory cancels nothing.
     */
    private OkGo okGo;
    private String mkey;

    public FoxVideoView(Context context, String userId, String appId, String slotId, String deviceId, FoxVideoListener foxVideoListener) {
        this.mContext = context;
        this.mUserId = userId;
        this.mAppId = appId;
        this.mSlotId = slotId;
        this.mDeviceId = deviceId;
        this.mFoxVideoListener = foxVideoListener;
        // This random key is passed to FoxActivity, tags this instance's requests and is used again
        // in destory(), so all its uses must stay the same value.
        this.mkey = UUID.randomUUID().toString();
        FoxListenerManager.getInstance().registrationObserver(mkey, this);
    }


    /**
     * 请求广告
     */
    public void loadAd() {
        if (mFoxVideoListener != null) {
            // The listener hears of the request before the app key and slot id are checked, so a
            // failure callback can follow straight away.
            mFoxVideoListener.onFoxRequestRewardVideo();
        }
        getUrl(true);
    }

    /**
     * 初始化链接
     */
    private void getUrl(boolean isInit) {

        // Reads the app key from the application's manifest meta-data on every call. A missing
        // entry sets mAppKey to null. A missing meta-data bundle throws, which is swallowed, so
        // mAppKey keeps its earlier value (null on the first call).
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            mAppKey = appInfo.metaData.getString("TUIA_APPKEY");
        } catch (Exception e) {

        }

        if (CommonUtils.isEmpty(mAppKey)) {
            if (mFoxVideoListener != null) {
                mFoxVideoListener.onFoxAdFailed("appkey没有设置");
            }
            return;
        }

        if (CommonUtils.isEmpty(mSlotId)) {
            if (mFoxVideoListener != null) {
                mFoxVideoListener.onFoxAdFailed("slotId没有设置");
            }
            return;
        }
        // Kept so destory can reach the shared client that carries this request's tag.
        okGo = OkGo.getInstance();
        // deviceId falls back to a hash-derived id when none was supplied, and imei is sent empty
        // unless READ_PHONE_STATE is granted. The mkey tag lets destory cancel this call.
        OkGo.<String>post("https://ecb.adserver.example/video/sdkEngineUrl")
                .params("appKey", mAppKey)
                .params("slotId", mSlotId)
                .params("deviceId", !CommonUtils.isEmpty(mDeviceId) ? mDeviceId : CommonUtils.getPesudoDeviceId(mContext))
                .params("imei", ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ? PhoneUtils.getIMEI() : "")
                .params("userId", mUserId)
                .params("localPackages", LocalPackageProvider.getInstance().getLocalPackages("tuia_sdk:", ""))
                .params("version", "1.1.5.0")
                .tag(mkey)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A null response returns with no callback at all, so the listener hears
                        // nothing in that case.
                        if (response == null)
                            return;
                        String body = response.body();
                        if (CommonUtils.isEmpty(body)) {
                            if (mFoxVideoListener != null) {
                                mFoxVideoListener.onFoxAdFailed(response.message());
                            }
                            return;
                        }
                        // Unparseable JSON and a response without data both go to onFoxAdFailed
                        // with the HTTP message.
                        EngineResponse sdkEngineBean = FoxGsonUtil.GsonToBean(body, EngineResponse.class);
                        if (sdkEngineBean == null) {
                            if (mFoxVideoListener != null) {
                                mFoxVideoListener.onFoxAdFailed(response.message());
                            }
                            return;
                        }
                        if (sdkEngineBean.getData() == null) {
                            if (mFoxVideoListener != null) {
                                mFoxVideoListener.onFoxAdFailed(response.message());
                            }
                            return;
                        }
                        // A parsed response whose URL is blank counts as no fill and goes to
                        // onFoxAdEmpty rather than onFoxAdFailed.
                        if (CommonUtils.isEmpty(sdkEngineBean.getData().getUrl())) {
                            if (mFoxVideoListener != null) {
                                mFoxVideoListener.onFoxAdEmpty();
                            }
                            return;
                        }

                        // Success is reported before the URL is used.
                        if (mFoxVideoListener != null) {
                            mFoxVideoListener.onFoxAdSuccessed();
                        }

                        // On the init path the URL is only cached for a later openNewVideoTask
                        // call. Otherwise it is cached and opened at once, which is how
                        // openNewVideoTask(context, false) ends up showing the ad.
                        if (!isInit) {
                            mUrl = sdkEngineBean.getData().getUrl();
                            openNewVideoTask(mContext, mUrl);
                            return;
                        } else {
                            mUrl = sdkEngineBean.getData().getUrl();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        if (mFoxVideoListener != null)
                            mFoxVideoListener.onFoxAdFailed(response != null && response.getException() != null ? response.getException().toString() : "");
                    }
                });
    }

    /**
     * 检测数据
     */
    public boolean checkLocalData() {
        // True while a non-empty URL from loadAd or an earlier request has not yet been opened and
        // cleared.
        if (!CommonUtils.isEmpty(mUrl))
            return true;
        return false;
    }

    public void openNewVideoTask(Context context, boolean localData) {
        // If nothing is cached, or localData is false, this fetches a new URL and opens it
        // asynchronously. A cached URL is opened at most once and then cleared.
        if (CommonUtils.isEmpty(mUrl) || !localData) {
            getUrl(false);
            return;
        }
        openNewVideoTask(context, mUrl);
        // mUrl is cleared only when mContext is set, matching the private overload, which opens
        // nothing without it.
        if (mContext != null) {
            mUrl = null;
        }
    }


    private void openNewVideoTask(Context context, String url) {
        // onFoxAdClick fires even when mContext is null and nothing opens. onFoxAdShow fires only
        // when the activity is about to start.
        if (mFoxVideoListener != null)
            mFoxVideoListener.onFoxAdClick();
        if (mContext == null) {
            return;
        }
        if (mFoxVideoListener != null)
            mFoxVideoListener.onFoxAdShow();
        // The context argument, not mContext, launches the activity. mkey lets FoxActivity report
        // a close back through FoxListenerManager to update, and the URL passes through
        // FoxStringUtil.appandUrl first.
        FoxActivity.starActivity(context, mkey, FoxStringUtil.appandUrl(url), 6, false);
    }


    public void destory() {
        // Unregisters before cancelling, so a close event arriving afterwards no longer reaches
        // this listener.
        FoxListenerManager.getInstance().unregistrationObserver(mkey, this);
        if (okGo != null) {
            OkGo.cancelTag(okGo.getOkHttpClient(), mkey);
        }
    }

    @Override
    public void update(String key, Object message) {
        if (CommonUtils.isEmpty(key)) return;
        // Any key containing the close marker matches. message is cast to String, so senders must
        // pass a String or null or a ClassCastException follows.
        if (key.contains("key_ad_clos")) {
            if (mFoxVideoListener != null)
                mFoxVideoListener.onFoxAdClose((String) message);
        }
    }
}
