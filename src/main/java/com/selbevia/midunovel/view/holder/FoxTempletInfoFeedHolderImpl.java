/*
 * Loads template feed ads for a slot: it posts a signed request to the ad server, wraps the answer
 * in a FoxTempletInfoFeedAd and gives the caller a list holding that ad. All four load overloads
 * lead to one method, which picks the context and whether APK ads are allowed; infoAdRequest then
 * signs, sends and parses the request. Each request gets its own list for the listener, while
 * foxBaseRecordAds keeps every ad ever created so that destroy can release them all. Each failure
 * goes through requestFailed with a code or a message.
 */
package com.selbevia.midunovel.view.holder;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.feed.FoxTempletInfoFeedAd;
import com.selbevia.midunovel.view.feed.IFoxTempletInfoFeedAd;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;

import java.util.ArrayList;
import java.util.List;

public class FoxTempletInfoFeedHolderImpl implements FoxTempletInfoFeedHolder {

    private FoxResponseBean mFoxResponseBean;
    private FoxResponseBean.DataBean mData;
    private LoadInfoAdListener mLoadInfoAdListener;
    private String mAppKey;
    private String mAppSecret;
    private Context mContext;
    /**
     * The list of the most recent request; sendMessage uses its first entry.
     */
    List<IFoxTempletInfoFeedAd> foxBaseAds;
    /**
     * Every ad built by any request, including ads later rejected for a missing image; destroy
     * walks this list.
     */
    List<IFoxTempletInfoFeedAd> foxBaseRecordAds = new ArrayList<>();
    /**
     * Sent as isSupportApk=1 only when the load was given a live activity.
     */
    private boolean isSupportApk = false;

    public FoxTempletInfoFeedHolderImpl() {

    }

    @Override
    public void setConfigInfo(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    /**
     * Passes a null activity, so isSupportApk is false and the context comes from an earlier load
     * or from the SDK.
     */
    @Override
    public void loadInfoAd(int adslotId, @NonNull LoadInfoAdListener infoAdListener) {
        loadInfoAd(null,adslotId,"",infoAdListener);
    }

    @Override
    public void loadInfoAd(int adslotId, String userId,@NonNull LoadInfoAdListener listener) {
        loadInfoAd(null,adslotId,userId,listener);
    }

    @Override
    public void loadInfoAd(Activity activity, int adslotId, @NonNull LoadInfoAdListener infoAdListener) {
        loadInfoAd(activity,adslotId,"",infoAdListener);
    }

    @Override
    public void loadInfoAd(Activity activity, int adslotId, String userId, @NonNull LoadInfoAdListener listener) {
        // A null or finishing activity leaves mContext as it was, so the activity of an earlier
        // load or the SDK context stays in use; only isSupportApk is reset.
        if (activity != null && !activity.isFinishing()) {
            mContext = activity;
            isSupportApk = true;
        }else {
            isSupportApk = false;
        }
        mLoadInfoAdListener = listener;
        infoAdRequest(adslotId,userId);
    }

    /**
     * 信息流广告
     */
    private void infoAdRequest(int adslotId,String userId) {
        // Falls back to the SDK context only when no activity has been stored.
        if (null == mContext) {
            mContext = FoxBaseSDK.getContext();
        }
        // Each request gets a new list, so a list handed to an earlier infoAdSuccess keeps its ad.
        foxBaseAds = new ArrayList<>();
        // The answer goes to the list and listener of this call, not those of a later call.
        final List<IFoxTempletInfoFeedAd> ads = foxBaseAds;
        final LoadInfoAdListener listener = mLoadInfoAdListener;
        try {
            // The key and secret are swapped together, so a key set without its secret is replaced
            // too.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }
            // 参数校验
            if (adslotId == 0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                requestFailed(mLoadInfoAdListener, "Slot or AppKey or AppSecret not Null");
                return;
            }
            //获取md
            String md = FoxBaseCommonUtils.getMD();
            //生成随机数
            double r = Math.random();
            // The nonce lies in 100000..999999; for r = 0.5 it is 550000.
            int nonce = (int) ((1 + 9 * r) * 100000);
            //获取时间戳
            long timestamp = System.currentTimeMillis();
            // The secret is only hashed and never sent; the md, nonce and timestamp signed here
            // are the same values sent below.
            String signature = FoxBaseCommonUtils.sha1("appSecret="+mAppSecret
                    + "&md="+md
                    + "&nonce="+nonce
                    + "&timestamp="+timestamp);
            //手机串号
            String deviceId = FoxBaseCommonUtils.getIMEI();
            // The parameters are those of the splash request plus specTemplateFlag=1.
            PostRequest request = OkGo
                    .<String>post("https://engine.adserver.example/index/sdk/serving")
                    .params("adslotId", adslotId)
                    .params("appKey", mAppKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("isimageUrl", "1")
                    .params("sourceType", "1")
                    .params("device_id", deviceId+"")
                    .params("specTemplateFlag", "1")
            ;
            //userId
            if (!FoxBaseCommonUtils.isEmpty(userId))
                request.params("userId", userId);
            if (isSupportApk){
                request.params("isSupportApk","1");
            }
            request.execute(new StringCallback() {

                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // Each failure stage reports its own code: 1001 for an empty body, 1002
                        // for missing or non-SDK data, 1003 for missing data and 1004 for missing
                        // images.
                        if (response == null || response.body() == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                            requestFailed(listener,"1001");
                        } else {
                            mFoxResponseBean = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                            if (mFoxResponseBean == null || mFoxResponseBean.getData() == null || !mFoxResponseBean.getData().isSdkType()) {
                                requestFailed(listener,"1002");
                                return;
                            }
                            mData = mFoxResponseBean.getData();
                            if (mData == null) {
                                requestFailed(listener,"1003");
                                return;
                            }
                            // Links ending in ".apk" are left unchanged; other links get the
                            // userId, so "x?a=1" becomes "x?a=1&userId=u".
                            if (!FoxBaseCommonUtils.isEmpty(mData.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(userId) && !mData.getActivityUrl().endsWith(".apk")) {
                                if (mData.getActivityUrl().contains("?")){
                                    mData.setActivityUrl(mData.getActivityUrl()+"&userId="+ userId);
                                }else {
                                    mData.setActivityUrl(mData.getActivityUrl()+"?userId="+ userId);
                                }
                            }
                            FoxTempletInfoFeedAd infoFeedAd = new FoxTempletInfoFeedAd(mContext);
                            // The ad gets the listener of this call, so its later events reach the
                            // same caller.
                            infoFeedAd.setListener(listener);
                            infoFeedAd.setData(mData);
                            infoFeedAd.setAdslotId(adslotId);
                            infoFeedAd.setIs_clicked(false);
                            // The ad is added to both lists before the image check, so an ad
                            // rejected with 1004 is still recorded and is destroyed later.
                            ads.add(infoFeedAd);
                            foxBaseRecordAds.add(infoFeedAd);
                            // Both the single image URL and the image list must be present.
                            if (TextUtils.isEmpty(mData.getImageUrl()) || FoxBaseCommonUtils.isEmpty(mData.getImageUrlList())) {
                                requestFailed(listener,"1004");
                                return;
                            }
                            if (listener != null) {
                                listener.infoAdSuccess(ads);
                            }
                        }
                    } catch (Exception e) {
                        // If the listener throws while it handles the message, the retry sends
                        // 1007.
                        try {
                            requestFailed(listener,e.getMessage());
                        } catch (Exception e2) {
                            requestFailed(listener,"1007");
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // The error body is passed on as the message.
                    requestFailed(listener,response.body());
                }
            });
        } catch (Exception e) {
            // Catches failures while reading the config, signing or building the request.
            requestFailed(mLoadInfoAdListener,e.toString());
        }
    }

    /**
     * A null listener makes this a no-op; otherwise onError always comes before
     * onFailedToReceiveAd.
     */
    private void requestFailed(LoadInfoAdListener loadInfoAdListener,String message) {
        if (loadInfoAdListener != null) {
            loadInfoAdListener.onError(message);
            loadInfoAdListener.onFailedToReceiveAd();
        }

    }


    @Override
    public void destroy() {
        // Releases every ad recorded by any request, then clears the observer map of the shared
        // FoxListenerManager; exceptions are swallowed.
        try {
            mContext = null;
            if (!FoxBaseCommonUtils.isEmpty(foxBaseRecordAds)) {
                for (IFoxTempletInfoFeedAd infoFeedAd : foxBaseRecordAds) {
                    infoFeedAd.destroy();
                }
            }
            FoxListenerManager.getInstance().clearObserverHashMap();
        }catch (Exception exception){

        }
    }

    @Override
    public void sendMessage(int code, String message) {
        // Does nothing until a request has added an ad; after that only the first ad of the latest
        // request gets the message, and the cast holds because only FoxTempletInfoFeedAd objects
        // are added.
        if (foxBaseAds==null||foxBaseAds.size()==0)return;
        ((FoxTempletInfoFeedAd)foxBaseAds.get(0)).sendMessage(code,message);
    }

}
