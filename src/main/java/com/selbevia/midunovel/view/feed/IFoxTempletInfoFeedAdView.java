/*
 * Contract between FoxTempletInfoFeedAd and its template views: styling setters, the data, a
 * listener for load and close events, and the view itself.
 */
package com.selbevia.midunovel.view.feed;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolder;

/**
 * A template feed view: it draws one ad (a FoxResponseBean.DataBean) and tells the listener of the
 * image's load and of the close button.
 */
public interface IFoxTempletInfoFeedAdView {

    void setScaleType(ImageView.ScaleType scaleType);

    /** In dp. */
    void setImageSize(float width, float height);

    /** In sp. */
    void setTextSize(float size);

    /** A colour resource id. */
    void setTextColor(int color);

    /** In dp. */
    void setImageMargin(int left, int top, int right, int bottom);

    /**
     * Typed as Object; FoxTempletInfoFeedAd passes a FoxResponseBean.DataBean.
     */
    void setData(Object data);

    /**
     * FoxTempletInfoFeedAd sets this before setData, so load events caused by filling the view
     * have a listener.
     */
    void setListener(FoxTempletInfoFeedHolder.LoadInfoAdListener listener);

    @NonNull
    View getView();

    void destroy();

    /** The ad's template, or -1 before its data. */
    int getSpecType();
}
