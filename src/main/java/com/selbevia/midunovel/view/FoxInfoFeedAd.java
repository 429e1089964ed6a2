/*
 * Wraps one already-fetched ad data bean as an info-feed ad. setData copies the bean's fields into
 * the getters that IFoxBaseAd requires. registerViewForInteraction routes clicks on the caller's
 * views to onClick, which notifies listeners, opens the landing page or starts an APK download,
 * and reports the click once. Like FoxCustomerTm, each instance registers with FoxListenerManager
 * under a random UUID and receives close, message and activity events through update until destroy
 * unregisters it.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseMaidianUtil;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.holder.IFoxBaseAd;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class FoxInfoFeedAd implements View.OnClickListener, IFoxBaseAd, FoxListenerObserver {
    private static final String TAG = "FoxInfoFeedAd";
    /**
     * Passed to FoxBaseMaidianUtil.build as the event type for download logging.
     */
    public final static int TYPE = 157;
    private Context mContext;

    private FoxListener mFoxListener;


    private int mAdslotId;

    /**
     * Set after the first reported click; setData and setIs_clicked can re-arm it.
     */
    private boolean is_clicked = false;
    private ViewForInteractionListener mViewForInteractionListener;

    private String mActivityUrl;
    private String mImageUrl;
    private List<String> mImageUrlList;
    private WeakReference<FoxActivity> activityWeakReference;
    private String mReportClickUrl;
    private String mReportExposureUrl;
    private String mExtTitle;
    private String mExtDesc;
    private int mSpecType;

    /**
     * The source for every copied field below. onClick and doResponse read it directly, so it must
     * be set before clicks do anything beyond the interaction listener.
     */
    private FoxResponseBean.DataBean mData;
    private String mkey;

    public FoxInfoFeedAd(Context context) {
        mContext = context;
        mkey = UUID.randomUUID().toString();
        FoxListenerManager.getInstance().registrationObserver(mkey, this);
    }

    /**
     * Lets the caller re-arm or suppress click reporting without reloading data.
     */
    public void setIs_clicked(boolean is_clicked) {
        this.is_clicked = is_clicked;
    }

    /**
     * Passing null only clears the click flag; the previously copied fields stay because initData
     * skips null.
     */
    public void setData(FoxResponseBean.DataBean data) {
        mData = data;
        is_clicked = false;
        initData();
    }

    @Override
    public String getActivityUrl() {
        return mActivityUrl;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public List<String> getImageUrlList() {
        return mImageUrlList;
    }

    @Override
    public String getReportClickUrl() {
        return mReportClickUrl;
    }

    @Override
    public String getReportExposureUrl() {
        return mReportExposureUrl;
    }

    @Override
    public String getExtTitle() {
        return mExtTitle;
    }

    @Override
    public String getExtDesc() {
        return mExtDesc;
    }

    @Override
    public int getSpecType() {
        return mSpecType;
    }

    @Override
    public void destroy() {
        try {
            FoxBaseLogger.jLog().d(TAG + "——>destroy()");
            FoxListenerManager.getInstance().unregistrationObserver(mkey, this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void registerViewForInteraction(@NonNull ViewGroup container,
                                           @NonNull List<View> clickViews,
                                           ViewForInteractionListener viewForInteractionListener) {
        // Only views in the list get this object as their click listener, replacing any listener
        // they had; an empty list leaves nothing clickable.
        mViewForInteractionListener = viewForInteractionListener;
        if (!FoxBaseCommonUtils.isEmpty(clickViews)) {
            for (View view : clickViews) {
                view.setOnClickListener(this);
            }
        }
    }

    public void setAdListener(FoxListener foxListener) {
        mFoxListener = foxListener;
    }

    public void sendMessage(int flag, String data) {
        try {
            if (activityWeakReference != null) {
                activityWeakReference.get().sendMessage(flag, data);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (null != mViewForInteractionListener) {
                // The interaction listener is notified even when no data is set, before the null
                // check returns.
                mViewForInteractionListener.onClick(v, this);
            }
            if (null == mData) {
                return;
            }
            if (mFoxListener != null) {
                mFoxListener.onAdClick();
            }
            if (!FoxBaseCommonUtils.isEmpty(mkey)) {
                // The slot id is stored under this instance's key, which is also passed to
                // FoxActivity below.
                FoxBaseSPUtils.getInstance().setString(mkey, mAdslotId + "");
            }
            FoxBaseLogger.jLog().d(TAG + "——>onAdClick" + mData.getActivityUrl());
            if (!FoxBaseCommonUtils.isEmpty(mData.getActivityUrl())) {
                // download ads pointing at an .apk are handled directly, everything else opens the landing page
                if (Boolean.TRUE.equals(mData.getDownloadAd()) && mContext instanceof Activity
                        && !((Activity) mContext).isFinishing()) {
                    // A download ad is handled directly when its URL contains ".apk" anywhere, but
                    // postDownload logs only URLs ending in ".apk": "a.apk?x=1" is downloaded
                    // without a download log.
                    if (mData.getActivityUrl().contains(".apk")) {
                        FoxCommonUtils.dealCommonDowdload((Activity) mContext,
                                mData.getActivityUrl(), 1, "", mData);
                    } else {
                        FoxActivity.starActivity(mContext, mkey, FoxStringUtil.appandUrl(mData.getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXINFOSTREAMVIEW);
                    }
                } else {
                    FoxActivity.starActivity(mContext, mkey, FoxStringUtil.appandUrl(mData.getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXINFOSTREAMVIEW);
                }
            }
            // Click reporting happens once per set of data, however often the views are clicked.
            if (!is_clicked) {
                doResponse(1);
                is_clicked = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the bean's values into fields so the getters keep returning them without touching
     * mData.
     */
    private void initData() {
        if (null != mData) {
            mActivityUrl = mData.getActivityUrl();
            mImageUrl = mData.getImageUrl();
            mReportClickUrl = mData.getReportClickUrl();
            mReportExposureUrl = mData.getReportExposureUrl();
            mExtTitle = mData.getExtTitle();
            mExtDesc = mData.getExtDesc();
            mSpecType = mData.getSpecType();
            mImageUrlList = mData.getImageUrlList();
        }
    }


    /** Reports an exposure (0) or click (1) to the URL supplied with the ad. */
    protected void doResponse(final int logType) {
        try {
            if (mData == null) {
                return;
            }
            String url = null;
            if (logType == 0) {
                // Download logging runs before the report URL is checked, so it still happens when
                // that URL is empty.
                postDownload("AppId.66.101.6", 0);
                url = mData.getReportExposureUrl();
            } else if (logType == 1) {
                postDownload("AppId.66.101.6", 1);
                url = mData.getReportClickUrl();
            }
            if (FoxBaseCommonUtils.isEmpty(url)) {
                return;
            }

            FoxBaseLogger.jLog().d(TAG + "——>doResponse——>logType:" + logType + "——>url:" + url);

            // The report is fire-and-forget and, unlike the one in FoxCustomerTm, carries no
            // device id.
            OkGo.<String>post(url).execute(new StringCallback() {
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

    private void postDownload(String dpm, int operateType) {
        // Logs only download ads whose landing URL ends in ".apk", with the operate type taken
        // from the report kind (0 exposure, 1 click).
        if (mData != null && Boolean.TRUE.equals(mData.getDownloadAd()) && mData.getActivityUrl().endsWith(".apk")) {
            FoxBaseMaidianUtil.build(TYPE)
                    .set("dpm", dpm + "")
                    .set("apk_down_scenes", "1")
                    .set("promote_url", mData.getActivityUrl() + "")
                    .set("operateType", operateType + "")
                    .postDownload(mData.getSdkDsmLogRsp());
        }
    }

    @Override
    public void update(String key, Object object) {
        try {
            if (FoxBaseCommonUtils.isEmpty(key)) {
                return;
            }
            // Keys are matched by substring in this order, and any exception from a bad cast is
            // caught below.
            if (key.contains("key_ad_clos")) {
                if (mFoxListener != null) {
                    FoxBaseLogger.jLog().d(TAG + "——>" + "onAdActivityClose:" + object);
                    mFoxListener.onAdActivityClose((String) object);
                }
            } else if (key.contains("key_ad_message")) {
                if (mFoxListener != null) {
                    FoxBaseLogger.jLog().d(TAG + "——>" + "onAdActivityMessage:" + object);
                    mFoxListener.onAdMessage((String) object);
                }
            } else if (key.contains("key_activity_example")) {
                // Holds the activity weakly so this ad does not keep it alive; sendMessage reads
                // it from here.
                activityWeakReference = new WeakReference<FoxActivity>((FoxActivity) object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The slot the ad came from; the landing page it opens is told it. */
    public void setAdslotId(int adslotId) {
        // If this is never called, the slot id stays 0 and onClick stores "0".
        mAdslotId = adslotId;
    }
}
