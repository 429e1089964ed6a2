/*
 * Builds a signed entrance URL for a floating web ad, hands it to a FloatingWebAd and reports the
 * result through FloatingWebAdLoadListener. Each instance makes a random UUID key, gives it to its
 * FloatingWebAd and registers itself with FoxListenerManager under that key. update() then passes
 * ad messages to the current listener and records the FoxActivity that sendMessage writes to, held
 * weakly. Set the host activity and the app key and secret before loadFloatingWebAd, because a
 * missing host fails the load and the key and secret feed the URL and signature. destroy() frees
 * the ad and unregisters, and a later load registers again.
 */
package com.selbevia.midunovel.view.holder;

import static com.selbevia.midunovel.view.video.Constants.KEY_ACTIVITY_EXAMPLE;
import static com.selbevia.midunovel.view.video.Constants.KEY_AD_MESSAGE;

import android.app.Activity;
import android.text.TextUtils;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDensityUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.FloatingWebAd;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.bean.MessageData;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * @Description 悬浮升级广告实现类
 */
public class FoxFloatingWebHolderImpl implements FoxFloatingWebHolder, FoxListenerObserver {

    /**
     * 悬浮窗广告是否点击
     */
    public static boolean is_clicked = false;
    /**
     * 当前的FoxActivity
     */
    private WeakReference<FoxActivity> activityWeakReference;

    /**
     * 注册后返回这个key用于标识是谁注册的
     */
    private String key = UUID.randomUUID().toString();

    /**
     * 是否注册
     */
    private boolean registered;

    /**
     * 入口url
     */
    private String mEntranceUrl;

    /**
     * 广告宿主
     */
    private Activity mActivity;

    /**
     * 广告加载回调
     */
    private FloatingWebAdLoadListener listener;

    /**
     * 广告
     */
    private FloatingWebAd floatingWebAd;

    /**
     * appKey
     */
    private String mAppKey;
    /**
     * appSecret
     */
    private String mAppSecret;

    /**
     * The entrance URL is read once, from shared preferences under floating_web_ad_url, so a value
     * saved later is not seen by this instance, and an empty one makes every load fail with 400.
     */
    public FoxFloatingWebHolderImpl() {
        // The ad gets the same key that this holder registers under.
        floatingWebAd = new FloatingWebAd(key);
        mEntranceUrl = FoxBaseSPUtils.getInstance().getString("floating_web_ad_url", "");
        //注册监听
        FoxListenerManager.getInstance().registrationObserver(key, this);
        registered = true;
    }

    @Override
    public void setFloatingHost(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void setConfigInfo(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    @Override
    public void loadFloatingWebAd(final int adSlotId, String position, String left, String top, String right, String bottom, final FloatingWebAdLoadListener listener) {
        // A null listener is only logged; loading goes on and every callback is skipped.
        if (listener == null) {
            FoxBaseLogger.jLog().e("悬浮升级广告的回调监听为空!");
        }
        // registered is false only after destroy(), so this registers again under the same key.
        if (!registered){
            //注册监听
            FoxListenerManager.getInstance().registrationObserver(key, this);
        }
        // The listener is stored before the checks below, so update() still delivers ad messages
        // to it even when this load fails.
        this.listener = listener;
        // The URL is checked before the host, so with both missing the failure code is 400.
        if (TextUtils.isEmpty(mEntranceUrl)) {
            if (listener != null) {
                listener.onLoadFailed(400, "悬浮升级广告入口url为空");
            }
            return;
        }
        if (mActivity == null) {
            if (listener != null) {
                listener.onLoadFailed(401, "悬浮升级广告宿主为空");
            }
            return;
        }
        // md, nonce and timestamp are computed once and used both as query parameters and inside
        // the SHA-1 input "appSecret=...&md=...&nonce=...&timestamp=...", so the URL carries the
        // signature but never the secret itself.
        final String md = FoxBaseCommonUtils.getMD();
        // Math.random() is in [0,1), so r*9+1 is in [1,10) and the cast gives a six-digit integer
        // from 100000 to 999999; e.g. r=0.5 gives 550000.
        final int nonce = (int) ((Math.random() * 9 + 1) * 100000);
        final long timestamp = System.currentTimeMillis();
        //拼接url
        StringBuilder stringBuilder = new StringBuilder();
        // An entrance URL that already has a query gets "&", otherwise "?"; e.g. "a/b?x=1" becomes
        // "a/b?x=1&adslotId=...".
        if (mEntranceUrl.contains("?")) {
            stringBuilder.append(mEntranceUrl).append("&");
        } else {
            stringBuilder.append(mEntranceUrl).append("?");
        }
        //广告位ID
        stringBuilder.append("adslotId=").append(adSlotId).append("&");
        //appKey
        stringBuilder.append("appKey=").append(mAppKey).append("&");
        //MD
        stringBuilder.append("md=").append(md).append("&");
        //时间戳
        stringBuilder.append("timestamp=").append(timestamp).append("&");
        //随机数
        stringBuilder.append("nonce=").append(nonce).append("&");
        //签名
        stringBuilder.append("signature=").append(FoxBaseCommonUtils.sha1("appSecret=" + mAppSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp)).append("&");
        //广告来源
        stringBuilder.append("sourceType=").append("1").append("&");
        // device_id is appended without a trailing "&", so each margin below adds its own
        // separator.
        stringBuilder.append("isimageUrl=").append("1").append("&");
        //唯一设备id
        stringBuilder.append("device_id=").append(FoxBaseCommonUtils.getIMEI());
        // Null or empty margins are left out; others are DP strings turned into pixels for the
        // host, and Float.parseFloat throws NumberFormatException on text that is not a number,
        // which this method does not catch.
        if (!TextUtils.isEmpty(left)) {
            stringBuilder.append("&");
            //单位DP
            stringBuilder.append("left=").append(FoxBaseDensityUtils.dp2px(mActivity, Float.parseFloat(left)));
        }
        if (!TextUtils.isEmpty(top)) {
            stringBuilder.append("&");
            //单位DP
            stringBuilder.append("top=").append(FoxBaseDensityUtils.dp2px(mActivity, Float.parseFloat(top)));
        }
        if (!TextUtils.isEmpty(right)) {
            stringBuilder.append("&");
            //单位DP
            stringBuilder.append("right=").append(FoxBaseDensityUtils.dp2px(mActivity, Float.parseFloat(right)));
        }
        if (!TextUtils.isEmpty(bottom)) {
            stringBuilder.append("&");
            //单位DP
            stringBuilder.append("bottom=").append(FoxBaseDensityUtils.dp2px(mActivity, Float.parseFloat(bottom)));
        }

        FoxBaseLogger.jLog().d("悬浮升级完整的入口url:" + stringBuilder.toString());
        // Success is reported right after show() returns, not when the page finishes loading.
        floatingWebAd.init(mActivity, adSlotId, stringBuilder.toString());
        floatingWebAd.show();

        if (listener != null) {
            listener.onLoadSuccess();
        }
        // The static click flag is shared by all instances and is reset only after a successful
        // load.
        is_clicked = false;
    }

    /**
     * Returns whatever the ad reports for going back, or false when there is no ad.
     */
    public boolean goBack() {
        if (floatingWebAd != null) {
            return floatingWebAd.goBack();
        }
        return false;
    }

    /**
     * Only works after update() has recorded a FoxActivity; if that activity was collected, get()
     * is null and the resulting exception is caught and printed, so the message is dropped.
     */
    public void sendMessage(int id,String json){
        try {
            if (activityWeakReference!=null) {
                activityWeakReference.get().sendMessage(id, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        if (floatingWebAd != null) {
            floatingWebAd.destroy();
        }
        //取消注册监听
        FoxListenerManager.getInstance().unregistrationObserver(key, this);
        // Clearing the flag lets the next loadFloatingWebAd register again.
        registered = false;
    }

    /**
     * Keys are matched with contains, so any key that includes either constant triggers its
     * branch; args must be a MessageData or a FoxActivity, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void update(String key, Object args) {
        if (key.contains(KEY_AD_MESSAGE)) {
            if (listener != null) {
                listener.onAdMessage((MessageData) args);
            }
        }
        if (key.contains(KEY_ACTIVITY_EXAMPLE)) {
            activityWeakReference = new WeakReference<>((FoxActivity) args);
        }
    }
}
