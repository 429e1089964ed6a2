/*
 * Fetches one splash ad for a slot by posting a signed request to the ad server, then fills a
 * FoxNewShView from a usable answer and hands that view to the caller's listener. A load call
 * stores the listener and the SDK context, and splashAdRequest then builds the view, signs and
 * sends the request, and parses the answer in its callback. Every failure path goes through
 * requestFailed, which calls the listener's onError and then onFailedToReceiveAd. The latest view
 * stays in mFoxShView so that sendMessage and destroy can reach it.
 */
package com.selbevia.midunovel.view.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.FoxNewShView;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

public class FoxNativeSplashHolderImpl implements FoxNativeSplashHolder {

    /**
     * Holds the last parsed answer and its data part; each successful parse overwrites them,
     * whichever load it came from.
     */
    private FoxResponseBean mSplashResponse;
    private FoxResponseBean.DataBean mSplashData;
    private LoadSplashAdListener mLoadSplashAdListener;
    private String mAppKey;
    private String mAppSecret;
    /**
     * The view created by the most recent load; a new load replaces it, and sendMessage and
     * destroy act only on this one.
     */
    FoxNewShView mFoxShView;
    private Context mContext;

    public FoxNativeSplashHolderImpl() {
    }

    /**
     * Optional: if either value is empty at request time, both are replaced by the SDK-wide key
     * and secret.
     */
    @Override
    public void setConfigInfo(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    /**
     * An empty userId means no userId parameter is sent and the activity URL is left unchanged.
     */
    @Override
    public void loadSplashAd(int adslotId, @NonNull LoadSplashAdListener listener) {
        loadSplashAd(adslotId,"",listener);
    }

    @Override
    public void loadSplashAd(int adslotId, String userId,@NonNull LoadSplashAdListener listener) {
        // The view is built on the SDK-wide context, not on an activity supplied by the caller.
        mContext = FoxBaseSDK.getContext();
        mLoadSplashAdListener = listener;
        splashAdRequest(adslotId,userId);
    }

    /**
     * Needs an earlier load, because mFoxShView is only set in splashAdRequest.
     */
    @Override
    public void sendMessage(int code, String message) {
        mFoxShView.sendMessage(code,message);
    }
    /**
     * 闪屏广告
     */
    private void splashAdRequest(int adslotId,String userId) {
        mFoxShView = new FoxNewShView(mContext);
        mFoxShView.setAdListener(mLoadSplashAdListener);
        // Copies for the callback, so an answer goes to the view and listener of this call even if
        // another load replaces the fields first.
        final FoxNewShView foxShView = mFoxShView;
        final LoadSplashAdListener loadSplashAdListener = mLoadSplashAdListener;
        try {
            // The key and secret are swapped together, so a key set without its secret is replaced
            // as well.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }

            // 参数校验
            if (adslotId == 0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                requestFailed(mLoadSplashAdListener, "Slot or AppKey or AppSecret not Null");
                return;
            }
            //获取md
            String md = FoxBaseCommonUtils.getMD();
            //生成随机数
            double r = Math.random();
            // r lies in [0,1), so the nonce lies in 100000..999999; for r = 0.5 it is (1 + 4.5) *
            // 100000 = 550000.
            int nonce = (int) ((1 + 9 * r) * 100000);
            //获取时间戳
            long timestamp = System.currentTimeMillis();
            // The secret is only hashed and is not among the sent parameters; the md, nonce and
            // timestamp signed here are the same values sent below.
            String signature = FoxBaseCommonUtils.sha1("appSecret="+mAppSecret
                    + "&md="+md
                    + "&nonce="+nonce
                    + "&timestamp="+timestamp);
            //手机串号
            String deviceId = FoxBaseCommonUtils.getIMEI();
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
                    .params("device_id", deviceId+"");
            //userId
            if (!FoxBaseCommonUtils.isEmpty(userId))
                request.params("userId", userId);
            request.execute(new StringCallback() {

                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // A missing or empty body counts as a failure with an empty message.
                        if (response == null || response.body() == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                            requestFailed(loadSplashAdListener,"");
                        } else {
                            mSplashResponse = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                            // An answer whose data is not marked as SDK type is refused the same
                            // way as an empty one.
                            if (mSplashResponse == null || mSplashResponse.getData() == null || !mSplashResponse.getData().isSdkType()) {
                                requestFailed(loadSplashAdListener,"");
                                return;
                            }
                            mSplashData = mSplashResponse.getData();
                            if (mSplashData == null) {
                                requestFailed(loadSplashAdListener,"");
                                return;
                            }
                            if (!FoxBaseCommonUtils.isEmpty(mSplashData.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(userId)) {
                                // The userId is added as an extra query parameter: "x?a=1" becomes
                                // "x?a=1&userId=u", and "x" becomes "x?userId=u".
                                if (mSplashData.getActivityUrl().contains("?")){
                                    mSplashData.setActivityUrl(mSplashData.getActivityUrl()+"&userId="+ userId);
                                }else {
                                    mSplashData.setActivityUrl(mSplashData.getActivityUrl()+"?userId="+ userId);
                                }
                            }
                            String splashUrl = mSplashData.getImageUrl();
                            // Without an image URL there is nothing to show, so the ad fails even
                            // though the answer parsed.
                            if (TextUtils.isEmpty(splashUrl)) {
                                requestFailed(loadSplashAdListener,"");
                                return;
                            }
                            foxShView.setData(mSplashResponse);
                            // URLs ending in ".gif" go to the GIF loader and all others to the
                            // static image loader.
                            if (splashUrl.endsWith(".gif")) {
                                foxShView.setGifUrl(FoxStringUtil.appandUrl(splashUrl));
                            } else {
                                foxShView.setImageUrl(FoxStringUtil.appandUrl(splashUrl));
                            }
                            foxShView.setTimeViewIsDisplay(mSplashData.isVisibleOfCloseButton());
                            foxShView.setAdViewIsDisplay(mSplashData.isVisibleOfIcon());
                            if (loadSplashAdListener != null) {
                                loadSplashAdListener.splashAdSuccess(foxShView);
                            }
                        }
                    } catch (Exception e) {
                        // If the listener throws while it handles the message, the second attempt
                        // sends the fixed text 1007.
                        try {
                            requestFailed(loadSplashAdListener,e.getMessage());
                        } catch (Exception e2) {
                            requestFailed(loadSplashAdListener,"1007");
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // The error body is passed on as the message.
                    requestFailed(loadSplashAdListener,response.body());
                }
            });
        } catch (Exception e) {
            // Catches failures while reading the config, signing or building the request; these
            // reach the listener synchronously.
            requestFailed(mLoadSplashAdListener,e!=null?e.toString():"");
        }
    }

    /**
     * A null listener makes this a no-op; otherwise onError always comes before
     * onFailedToReceiveAd.
     */
    private void requestFailed(LoadSplashAdListener loadSplashAdListener,String message) {
        if (loadSplashAdListener != null) {
            loadSplashAdListener.onError(message);
            loadSplashAdListener.onFailedToReceiveAd();
        }
    }


    @Override
    public void destroy() {
        // Only the latest view is destroyed, because views from earlier loads are not kept.
        if (mFoxShView!=null){
            mFoxShView.destroy();
        }
    }

}
