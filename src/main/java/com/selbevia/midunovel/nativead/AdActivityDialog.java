/*
 * Moves an AdWebView into the fl_ad_wrap frame of the dialog's layout, which the superclass
 * inflates before this constructor body runs.
 */
package com.selbevia.midunovel.nativead;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selbevia.midunovel.base.util.xpopup.impl.FullScreenPopupView;

/**
 * The dialog of the activity page; Ad sizes the page, found by its id ad_webView, on each show.
 */
class AdActivityDialog extends FullScreenPopupView {

    AdActivityDialog(@NonNull Activity context, AdWebView adWebView) {
        super(context);
        // A view can have only one parent, so addView would throw if the page were still inside
        // another layout.
        if (adWebView.getParent() != null) {
            ((ViewGroup) adWebView.getParent()).removeView(adWebView);
        }
        adWebView.setId(R.id.ad_webView);
        ((FrameLayout) findViewById(R.id.fl_ad_wrap)).addView(adWebView);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.fox_tuia_ad_activity_dialog;
    }
}
