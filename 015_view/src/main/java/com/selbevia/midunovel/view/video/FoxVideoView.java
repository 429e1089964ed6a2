/*
 * Requests an ad engine URL for one slot, opens it in FoxActivity, and relays that page's ad
 * events back to the caller. The constructor registers the instance with the shared EventCenter.
 * init stores the listener, fires onLoad and starts the HTTP request, and the response then
 * decides between onReady plus opening the page, onEmpty, or onError. Events posted with type 6
 * are turned by update into the matching listener calls. The instance stays in EventCenter's
 * static observer list, still receiving events and still reachable, until destory is called.
 */
package com.selbevia.midunovel.view.video;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.tools.UrlHelper;
import com.selbevia.midunovel.view.video.model.EngineResponse;
import com.selbevia.midunovel.view.video.utils.AdUtils;
import com.selbevia.midunovel.view.video.utils.JsonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

/**
 * 狐狸视频
 */

public class FoxVideoView implements EventObserver {
    private Context mContext;
    private String mUserId;
    private String mAppId;
    private String mAppKey;
    private String mSlotId;
    private String mDeviceId;
    /**
     * Null until init is called; every callback below checks it, so events that arrive before
     * init, or while the listener is null, are dropped.
     */
    private FoxVideoListener mFoxVideoListener;

    public FoxVideoView(Application context, String userId, String appId, String appKey, String slotId, String deviceId) {
        mContext = context;
        mUserId = userId;
        mAppId = appId;
        mAppKey = appKey;
        mSlotId = slotId;
        mDeviceId = deviceId;
        EventCenter.getInstance().register(this);
    }

    /**
     * Must be called after construction to start the request; calling it again sends another
     * request and replaces the listener.
     */
    public void init(FoxVideoListener foxVideoListener) {
        mFoxVideoListener = foxVideoListener;
        if (mFoxVideoListener != null) {
            mFoxVideoListener.onLoad();
        }
        getUrl();
    }

    private void getUrl() {
        OkGo.<String>get("https://api.video-sdk.example/video/sdkEngineUrl")
                .params("appKey", mAppKey)
                .params("slotId", mSlotId)
                .params("deviceId", !AdUtils.isEmpty(mDeviceId) ? mDeviceId : AdUtils.getDeviceId(mContext))
                .params("userId", mUserId)
                .params("localPackages", AdUtils.getInstalledPackages())
                .params("version", "2.5.0.0")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A null response produces no listener callback at all.
                        if (response != null) {
                            String body = response.body();
                            if (!AdUtils.isEmpty(body)) {
                                EngineResponse engineResponse = JsonUtils.fromJson(body, EngineResponse.class);
                                if (engineResponse != null) {
                                    if (engineResponse.getData() != null) {
                                        if (!AdUtils.isEmpty(engineResponse.getData().getUrl())) {
                                            // onReady fires before the page is opened, so the
                                            // listener hears of it first.
                                            if (mFoxVideoListener != null) {
                                                mFoxVideoListener.onReady();
                                            }
                                            openNewVideoTask(mContext, engineResponse.getData().getUrl());
                                        } else {
                                            if (mFoxVideoListener != null) {
                                                mFoxVideoListener.onEmpty();
                                            }
                                        }
                                    } else {
                                        // Missing data, an unparseable body and an empty body all
                                        // report onError with the HTTP response message.
                                        if (mFoxVideoListener != null) {
                                            mFoxVideoListener.onError(response.message());
                                        }
                                    }
                                } else {
                                    if (mFoxVideoListener != null) {
                                        mFoxVideoListener.onError(response.message());
                                    }
                                }
                            } else {
                                if (mFoxVideoListener != null) {
                                    mFoxVideoListener.onError(response.message());
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        if (mFoxVideoListener != null) {
                            // Transport failures pass the exception's text, or an empty string
                            // when no exception is attached.
                            mFoxVideoListener.onError((response != null && response.getException() != null) ? response.getException().toString() : "");
                        }
                    }
                });
    }

    public void openNewVideoTask(Context activity, String url) {
        // The page is opened with the value 6, the same type that update filters events on.
        FoxActivity.startWithUrlAndBar(activity, UrlHelper.buildUrl(url), 6, false);
    }

    @Override
    public void update(String key, Object value, int adType) {
        // Events posted with any other type are ignored, so other ad types sharing EventCenter
        // don't reach this listener.
        if (adType == 6) {
            switch (key) {
                case "KEY_AD_CALLBACK_AD_SHOW":
                    if (mFoxVideoListener != null) {
                        mFoxVideoListener.onAdShow();
                    }
                    break;
                case "KEY_AD_CALLBACK_AD_CLICK":
                    if (mFoxVideoListener != null) {
                        mFoxVideoListener.onAdClick();
                    }
                    break;
                case "KEY_AD_CALLBACK_AD_PLAY_COMPLETION":
                    if (mFoxVideoListener != null) {
                        mFoxVideoListener.onAdComplete();
                    }
                    break;
                case "KEY_AD_CALLBACK_AD_REWARD":
                    Log.d("onFoxReward", "KEY_AD_CALLBACK_AD_REWARD" + adType);
                    if (mFoxVideoListener != null) {
                        // The value is cast to String, so whoever posts this key with type 6 must
                        // pass a String or null.
                        mFoxVideoListener.onReward((String) value);
                    }
                    break;
                case "KEY_AD_CALLBACK_AD_CLOSED":
                    if (mFoxVideoListener != null) {
                        mFoxVideoListener.onAdClose();
                    }
                    break;
            }
        }
    }

    /**
     * Removes this instance from the static observer list; without this call the view keeps
     * receiving events after its work is done.
     */
    public void destory() {
        EventCenter.getInstance().unregister(this);
    }
}
