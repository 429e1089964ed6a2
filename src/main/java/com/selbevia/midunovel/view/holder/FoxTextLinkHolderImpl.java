/*
 * Loads one text-link ad. A loadInfoAd overload records the activity and listener, then
 * infoAdRequest builds a fresh FoxTextLinkView, signs a POST with the app key, device id, nonce
 * and timestamp, and sends it through OkGo. The asynchronous answer is parsed into
 * FoxResponseBean, userId is appended to the landing URL, and the view is filled and handed to the
 * listener; every failure goes through requestFailed. The holder keeps the latest view, which
 * sendMessage and destroy act on, and it keeps an exposure counter in FoxBaseSPUtils across calls.
 */
package com.selbevia.midunovel.view.holder;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.FoxTextLinkView;
import com.selbevia.midunovel.view.interfaces.FoxTextLinkHolder;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

public class FoxTextLinkHolderImpl implements FoxTextLinkHolder {

    /**
     * Credentials from setConfigInfo. If either one is empty at request time, both are replaced by
     * the FoxBaseCommonUtils defaults and kept for later calls.
     */
    private String mAppKey, mAppSecret;
    private LoadInfoAdListener mLoadInfoAdListener;
    FoxTextLinkView mFoxInfoView;
    /**
     * Set only from an unfinished activity or, while still null, from FoxBaseSDK.getContext().
     * Once set, it is reused by later calls even when they pass no activity.
     */
    private Context mContext;
    private FoxResponseBean mFoxResponseBean;
    private FoxResponseBean.DataBean mData;
    private boolean isSupportApk = false;
    /**
     * Preference key of the counter that is sent as deviceSlotExpCount.
     */
    public static final String TEXT_LINK_EXPOSURE_COUNT = "text_link_exposure_count";
    public static final String TEXT_LINK_EXPOSURE_DATE = "text_link_exposure_date";


    @Override
    public void setConfigInfo(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    @Override
    public void loadInfoAd(int adslotId, @NonNull LoadInfoAdListener listener) {
        // The overloads default activity to null and userId to empty, so the request goes out
        // without isSupportApk and without userId.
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
    public void sendMessage(int type, String message) {
        // Before the first load there is no view, so the message is dropped.
        if (mFoxInfoView != null) {
            mFoxInfoView.sendMessage(type, message);
        }
    }

    @Override
    public void loadInfoAd(Activity activity, int adslotId, String userId, @NonNull LoadInfoAdListener listener) {


        // isSupportApk is true only for a live activity, and in that case the request carries
        // isSupportApk=1.
        if (activity != null && !activity.isFinishing()) {
            this.mContext = activity;
            isSupportApk = true;
        } else {
            isSupportApk = false;
        }
        this.mLoadInfoAdListener = listener;
        infoAdRequest(adslotId, userId);
    }

    private void infoAdRequest(int adslotId, String userId) {

        if (mContext == null) {
            mContext = FoxBaseSDK.getContext();
        }
        mFoxInfoView = new FoxTextLinkView(mContext);
        mFoxInfoView.setAdListener(mLoadInfoAdListener);
        // The answer goes to the view and listener of this call, not those of a later call.
        final FoxTextLinkView foxInfoView = mFoxInfoView;
        final LoadInfoAdListener loadInfoAdListener = mLoadInfoAdListener;
        try {
            // Reads the counter with a default of 1, stores it plus one, and sends the value that
            // was read: the first call sends 1 and stores 2. The increment comes before
            // validation, so rejected calls are counted too.
            int count = FoxBaseSPUtils.getInstance().getInt(TEXT_LINK_EXPOSURE_COUNT, 1);
            FoxBaseSPUtils.getInstance().setInt(TEXT_LINK_EXPOSURE_COUNT, count + 1);
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }
            // A slot of 0 or missing credentials fails through the listener, and no network
            // request is made.
            if (adslotId == 0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                requestFailed(mLoadInfoAdListener, "Slot or AppKey or AppSecret not Null");
                return;
            }

            String md = FoxBaseCommonUtils.getMD();
            // Math.random() is in [0,1), so this gives 100000 to 999999. For example, 0.5 gives
            // 5.5 * 100000 = 550000.
            int nonce = (int) ((Math.random() * 9 + 1) * 100000);
            long timeStamp = System.currentTimeMillis();
            // The hashed string lists appSecret, md, nonce and timestamp in that order. The secret
            // itself is not a request parameter; only md, nonce, timestamp and the signature are
            // sent.
            String signature = FoxBaseCommonUtils.sha1("appSecret=" + mAppSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timeStamp);
            String imei = FoxBaseCommonUtils.getIMEI();
            PostRequest<String> requestPost = OkGo.<String>post("https://engine.adserving.example/index/sdk/serving");
            requestPost.params("adslotId", adslotId)
                    .params("appKey", mAppKey)
                    .params("md", md)
                    .params("timestamp", timeStamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("isimageUrl", "1")
                    .params("sourceType", "1")
                    .params("device_id", imei + "")
                    .params("deviceSlotExpCount", count);
            if (!FoxBaseCommonUtils.isEmpty(userId)) {
                requestPost.params("userId", userId);
            }

            if (isSupportApk) {
                requestPost.params("isSupportApk", "1");
            }

            requestPost.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // A missing or empty body is a failure with an empty message.
                        if (response == null || response.body() == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                            requestFailed(loadInfoAdListener, "");
                            return;
                        }
                        mFoxResponseBean = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                        // A response whose data is missing or not marked as SDK type is rejected.
                        if (mFoxResponseBean == null || mFoxResponseBean.getData() == null || !mFoxResponseBean.getData().isSdkType()) {
                            requestFailed(loadInfoAdListener, "数据解析失败");
                            return;
                        }
                        mData = mFoxResponseBean.getData();
                        if (mData == null) {
                            requestFailed(loadInfoAdListener, "数据解析失败");
                            return;
                        }

                        // userId is added to the landing URL unless the URL or userId is empty or
                        // the URL ends in .apk. It uses & when a query is already there: a/p?x=1
                        // becomes a/p?x=1&userId=u7, and a/p becomes a/p?userId=u7.
                        if (!FoxBaseCommonUtils.isEmpty(mData.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(userId) && !mData.getActivityUrl().endsWith(".apk")) {
                            if (mData.getActivityUrl().contains("?")) {
                                mData.setActivityUrl(mData.getActivityUrl() + "&userId=" + userId);
                            } else {
                                mData.setActivityUrl(mData.getActivityUrl() + "?userId=" + userId);
                            }
                        }


                        // The view is filled, marked unclicked and given its slot id as text
                        // before the listener sees it. The listener receives the view itself as
                        // the FoxTextLintAd.
                        if (foxInfoView != null) {
                            foxInfoView.setData(mData);
                            foxInfoView.setIs_clicked(false);
                            foxInfoView.setSlotId(adslotId + "");
                            foxInfoView.dealViewUI(mData);
                            if (loadInfoAdListener != null) {
                                loadInfoAdListener.infoAdSuccess(foxInfoView);
                            }
                        }


                    } catch (Exception e) {
                        // If reporting the exception throws, the failure is reported again with
                        // the fixed message 1007.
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
                    // The error response body becomes the listener's message.
                    requestFailed(loadInfoAdListener, response.body());
                }
            });

        } catch (Exception e) {
            // Exceptions thrown while building or sending the request are reported through the
            // field listener, which at this point is still the one from this call.
            requestFailed(mLoadInfoAdListener, e.toString());
        }

    }

    /**
     * Each failure calls onError and then onFailedToReceiveAd on the given listener. A null
     * listener is ignored.
     */
    private void requestFailed(LoadInfoAdListener loadListener, String message) {
        if (loadListener != null) {
            loadListener.onError(message);
            loadListener.onFailedToReceiveAd();
        }
    }

    @Override
    public void destroy() {
        // Only the view from the latest load is destroyed.
        if (mFoxInfoView!=null){
            mFoxInfoView.destroy();
        }
    }
}
