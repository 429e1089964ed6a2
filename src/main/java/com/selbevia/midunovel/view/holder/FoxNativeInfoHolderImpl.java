/*
 * Loads an information-stream ad by posting a signed request to an ad server and turning the JSON
 * reply into a FoxInfoStreamView. All four loadInfoAd overloads funnel into one, which records
 * whether a live Activity was supplied and stores the listener. infoAdRequest then builds a fresh
 * view, resolves credentials, signs and sends the POST. On reply it fills the view and hands it to
 * the listener, or reports failure through requestFailed. Fields hold the state of the most recent
 * load, so destroy and sendMessage act on the view from the last call.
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
import com.selbevia.midunovel.view.FoxInfoStreamView;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

public class FoxNativeInfoHolderImpl implements FoxNativeInfoHolder {

    private FoxResponseBean mFoxResponseBean;

    private String mAppKey, mAppSecret;
    private Context mContext;
    private FoxNativeInfoHolder.LoadInfoAdListener mLoadInfoAdListener;
    private FoxResponseBean.DataBean mData;
    FoxInfoStreamView mFoxInfoView;

    /**
     * True only when the latest load got an unfinished Activity; it adds isSupportApk=1 to the
     * request.
     */
    private boolean isSupportApk = false;

    @Override
    public void setConfigInfo(String appKey, String appSecret) {
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;

    }

    @Override
    public void loadInfoAd(int adslotId, @NonNull LoadInfoAdListener listener) {
        loadInfoAd(null, adslotId, "", listener);
    }

    @Override
    public void loadInfoAd(int adslotId, String userId, @NonNull LoadInfoAdListener listener) {
        loadInfoAd(null, adslotId, userId, listener);
    }

    @Override
    public void loadInfoAd(Activity activity, int adslotId, @NonNull LoadInfoAdListener listener) {
        loadInfoAd(activity, adslotId, "", listener);
    }

    @Override
    public void loadInfoAd(Activity activity, int adslotId, String userId, @NonNull LoadInfoAdListener listener) {
        // When no usable Activity is given, mContext keeps whatever an earlier call stored, or is
        // later filled with the SDK context.
        if (activity != null && !activity.isFinishing()) {
            mContext = activity;
            isSupportApk = true;
        } else {
            isSupportApk = false;
        }

        mLoadInfoAdListener = listener;
        infoAdRequest(adslotId, userId);
    }

    /**
     * 请求广告
     *
     * @param adslotId
     * @param userId
     */
    private void infoAdRequest(final int adslotId, final String userId) {
        if (mContext == null) {
            mContext = FoxBaseSDK.getContext();
        }
        mFoxInfoView = new FoxInfoStreamView(mContext);
        mFoxInfoView.setAdListener(mLoadInfoAdListener);
        // Final copies make the callback report to this call's listener and view even if another
        // load replaces the fields before the reply arrives.
        final FoxInfoStreamView foxInfoView = mFoxInfoView;
        final LoadInfoAdListener loadInfoAdListener = mLoadInfoAdListener;
        try {
            // Credentials from setConfigInfo are used only when both are present; otherwise both
            // are replaced by the global values.
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }

            // A slot id of 0 or missing credentials fails at once, before any network call.
            if (adslotId == 0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                requestFailed(mLoadInfoAdListener, "Slot or AppKey or AppSecret not Null");
                return;
            }

            //随机生成整型(6)值
            String md = FoxBaseCommonUtils.getMD();
            // Math.random() is in [0,1), so (r*9+1) is in [1,10) and the cast gives
            // 100000..999999, always six digits; e.g. r=0.5 gives 5.5*100000 = 550000.
            int nonce = (int) ((Math.random() * 9 + 1) * 100000);
            long timestamp = System.currentTimeMillis();
            // The signature hashes the secret with md, nonce and timestamp in this fixed order;
            // those three are also sent as params so the server can recompute it, while the secret
            // itself is never sent.
            String signature = FoxBaseCommonUtils.sha1("appSecret=" + mAppSecret
                    + "&md=" + md
                    + "&nonce=" + nonce
                    + "&timestamp=" + timestamp);
            // A null device id becomes the string "null" through the + "" below.
            String deviceId = FoxBaseCommonUtils.getIMEI();
            PostRequest postRequest = OkGo.<String>post("https://ad-engine.example/index/sdk/serving")
                    .params("adslotId", adslotId)
                    .params("appKey", mAppKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("isimageUrl", "1")
                    .params("sourceType", "1")
                    .params("device_id", deviceId + "");
            if (!FoxBaseCommonUtils.isEmpty(userId)) {
                postRequest.params("userId", userId);
            }
            if (isSupportApk) {
                postRequest.params("isSupportApk", "1");
            }

            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // An empty body, an unparseable reply, missing data or an isSdkType of
                        // false all fail with an empty message.
                        if (response == null || response.body() == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                            requestFailed(loadInfoAdListener, "");
                            return;
                        }
                        mFoxResponseBean = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                        if (mFoxResponseBean == null || mFoxResponseBean.getData() == null || !mFoxResponseBean.getData().isSdkType()) {
                            requestFailed(loadInfoAdListener, "");
                            return;
                        }
                        mData = mFoxResponseBean.getData();
                        if (mData != null) {
                            // The user id is appended to the landing URL unless the URL ends in
                            // .apk, using & when a query already exists; e.g. "page?a=1" with user
                            // "u7" becomes "page?a=1&userId=u7".
                            if (!FoxBaseCommonUtils.isEmpty(mData.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(userId) && !mData.getActivityUrl().endsWith(".apk")) {
                                if (mData.getActivityUrl().contains("?")) {
                                    mData.setActivityUrl(mData.getActivityUrl() + "&userId=" + userId);
                                } else {
                                    mData.setActivityUrl(mData.getActivityUrl() + "?userId=" + userId);
                                }
                            }
                            if (foxInfoView != null) {
                                foxInfoView.setData(mData);
                                foxInfoView.setIs_clicked(false);
                                foxInfoView.dealViewUI(mData);
                                foxInfoView.setSlotId(adslotId);
                            }
                            // Success also requires an image URL; the listener receives the view
                            // itself as the FoxInfoAd.
                            if (!TextUtils.isEmpty(mData.getImageUrl())) {
                                if (loadInfoAdListener != null) {
                                    loadInfoAdListener.infoAdSuccess(foxInfoView);
                                }
                            } else {
                                requestFailed(loadInfoAdListener, "");
                            }

                        } else {
                            requestFailed(loadInfoAdListener, "");
                        }
                    } catch (Exception e) {
                        // If reporting the exception message throws, the fallback reports the code
                        // "1007" instead.
                        try {
                            requestFailed(loadInfoAdListener, e.getMessage());
                        } catch (Exception e1) {
                            requestFailed(loadInfoAdListener, "1007");
                        }

                    }


                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // The server's error body, possibly null, becomes the failure message.
                    requestFailed(loadInfoAdListener, response.body());
                }
            });
        } catch (Exception e) {
            requestFailed(mLoadInfoAdListener, e.toString());
        }


    }

    /**
     * 请求失败，通知回调
     *
     * @param listener
     */
    private void requestFailed(LoadInfoAdListener listener, String message) {
        // A null listener drops the failure silently; otherwise onError runs before
        // onFailedToReceiveAd.
        if (listener != null) {
            listener.onError(message);
            listener.onFailedToReceiveAd();
        }
    }

    @Override
    public void destroy() {
        // Only the view from the latest load is destroyed.
        if (mFoxInfoView != null) mFoxInfoView.destroy();
    }

    @Override
    public void sendMessage(int code, String message) {
        // Needs a prior loadInfoAd call, since mFoxInfoView is assigned only in infoAdRequest.
        mFoxInfoView.sendMessage(code, message);
    }
}
