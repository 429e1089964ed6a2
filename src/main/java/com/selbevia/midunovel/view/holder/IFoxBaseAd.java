/*
 * The raw fields of an ad, for the host's own layout. The host binds the texts and images it
 * wants, then registers its container and click views so that clicks open the ad, and calls
 * destroy when it is done.
 */
package com.selbevia.midunovel.view.holder;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * An ad the host draws itself: its data, and the views whose clicks open it.
 */
public interface IFoxBaseAd {

    String getActivityUrl();

    String getImageUrl();

    List<String> getImageUrlList();

    String getReportClickUrl();

    String getReportExposureUrl();

    String getExtTitle();

    String getExtDesc();

    int getSpecType();

    void destroy();

    /** A click on any of clickViews opens the ad; listener hears of it first. */
    void registerViewForInteraction(@NonNull ViewGroup container, @NonNull List<View> clickViews,
                                    ViewForInteractionListener listener);

    interface ViewForInteractionListener {
        void onClick(View view, IFoxBaseAd ad);
    }
}
