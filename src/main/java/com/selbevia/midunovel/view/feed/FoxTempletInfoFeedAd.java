/*
 * Wraps the superclass's opening and reporting around a template view chosen for each ad. setData
 * gives the data to the superclass first, then replaces the template view, routes its events
 * through ViewListener and its clicks to this ad's inherited OnClickListener, and fills it. The
 * host listener is held twice: here for the forwarded events, and in the superclass through
 * setAdListener.
 */
package com.selbevia.midunovel.view.feed;

import android.content.Context;
import android.view.View;

import com.selbevia.midunovel.view.FoxInfoFeedAd;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolder;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;

import java.util.List;

/**
 * A template feed ad: the ad drawn by the template view of its specType (1 left image, 2 bottom
 * image, 3 group of images), opened and reported as a FoxInfoFeedAd whose click view is that
 * template view. The exposure is reported once, when the image has loaded.
 */
public class FoxTempletInfoFeedAd extends FoxInfoFeedAd implements IFoxTempletInfoFeedAd {
    private Context mContext;
    private FoxTempletInfoFeedHolder.LoadInfoAdListener mListener;
    private IFoxTempletInfoFeedAdView mAdView;
    /**
     * Cleared on each setData, so each ad reports one exposure.
     */
    private boolean is_exposure = false;

    public FoxTempletInfoFeedAd(Context context) {
        super(context);
        mContext = context;
    }

    public void setListener(FoxTempletInfoFeedHolder.LoadInfoAdListener listener) {
        mListener = listener;
        setAdListener(listener);
    }

    @Override
    public void setData(FoxResponseBean.DataBean data) {
        super.setData(data);
        is_exposure = false;
        // The old template view is destroyed before it is replaced, so a reused ad holds only one
        // live view.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Any specType other than 2 or 3, including 1 and unknown values, gets the left-image
        // layout.
        switch (data.getSpecType()) {
            case 2:
                mAdView = new FoxTempletInfoFeedBottomImageView(mContext);
                break;
            case 3:
                mAdView = new FoxTempletInfoFeedGroupImageView(mContext);
                break;
            default:
                mAdView = new FoxTempletInfoFeedLeftImageView(mContext);
                break;
        }
        mAdView.setListener(new ViewListener());
        // Clicks on the template view go to this ad's inherited onClick, so ViewListener's
        // onAdClick stays empty.
        mAdView.getView().setOnClickListener(this);
        mAdView.setData(data);
    }

    @Override
    public View getView() {
        // Null until the first setData, so the host has no view to place before then.
        return mAdView != null ? mAdView.getView() : null;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /** Hands the template view's events to the host; the first image loaded is the exposure. */
    private class ViewListener implements FoxTempletInfoFeedHolder.LoadInfoAdListener {

        @Override
        public void onAdExposure() {
            // If the template view reports exposure more than once, only the first call posts the
            // exposure report and tells the host.
            if (is_exposure) {
                return;
            }
            is_exposure = true;
            doResponse(0);
            if (mListener != null) {
                mListener.onAdExposure();
            }
        }

        @Override
        public void onLoadFailed() {
            if (mListener != null) {
                mListener.onLoadFailed();
            }
        }

        @Override
        public void onError(String error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }

        @Override
        public void onCloseClick() {
            if (mListener != null) {
                mListener.onCloseClick();
            }
        }

        /**
         * The callbacks from here on are not forwarded to the host.
         */
        @Override
        public void onReceiveAd() {
        }

        @Override
        public void onFailedToReceiveAd() {
        }

        @Override
        public void onAdClick() {
        }

        @Override
        public void onAdActivityClose(String data) {
        }

        @Override
        public void onAdMessage(String message) {
        }

        @Override
        public void onAdReward(String data) {
        }

        @Override
        public void infoAdSuccess(List<IFoxTempletInfoFeedAd> ads) {
        }
    }
}
