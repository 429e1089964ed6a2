package com.example.foxhost;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.midunovel.nativead.Ad;
import com.google.gson.Gson;
import com.selbevia.midunovel.nativead.AdCallBack;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.FoxCustomerTm;
import com.selbevia.midunovel.view.FoxInfoFeedAd;
import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.FoxNsTmListener;
import com.selbevia.midunovel.view.FoxWallView;
import com.selbevia.midunovel.view.holder.FoxNativeInfoHolder;
import com.selbevia.midunovel.view.holder.FoxNativeInfoHolderImpl;
import com.selbevia.midunovel.view.holder.FoxNativeSplashHolder;
import com.selbevia.midunovel.view.holder.FoxNativeSplashHolderImpl;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolder;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolderImpl;
import com.selbevia.midunovel.view.holder.FoxTextLinkHolderImpl;
import com.selbevia.midunovel.view.interfaces.FoxTextLinkHolder;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;

import java.util.Arrays;

/**
 * The example host's screen; the ad kinds are shown in it as they join the SDK.
 */
public class HostActivity extends Activity {
    LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Fox host");
        root.addView(title);
        setContentView(root);
    }

    /** The web ad (nativead): in its own dialog, or embedded in a frame of this screen. */
    public Ad webAd;

    public void showWebAd(String slotId, boolean embedded, AdCallBack callBack) {
        FrameLayout frame = null;
        if (embedded) {
            frame = new FrameLayout(this);
            root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        webAd = new Ad("", slotId, "host-user-1");
        webAd.init(this, frame, Ad.AD_URL_NEW, callBack);
        webAd.loadAd(this, false);
    }

    @Override
    public void onBackPressed() {
        if (webAd == null || !webAd.onKeyBack(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webAd != null) {
            webAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens an ad's landing page in the SDK's browser; key is the ad's, under which the SDK tells
     * it of the page's events.
     */
    public void openLandingPage(String key, String url) {
        FoxActivity.starActivity(this, key, url, 0);
    }

    /** A wall (floating) ad: declared in the host's layout (attrs), or made in code (attrs null). */
    public FoxWallView showWallAd(AttributeSet attrs, int slotId, FoxListener listener) {
        FoxWallView wall = attrs != null ? new FoxWallView(this, attrs) : new FoxWallView(this, 0);
        root.addView(wall);
        wall.setAdListener(listener);
        wall.loadAd(slotId, "host-user-1");
        return wall;
    }

    /** A custom ad: the SDK hands the listener the ad's JSON, which the host draws (drawCustomAd). */
    public FoxCustomerTm loadCustomAd(int slotId, FoxNsTmListener listener) {
        FoxCustomerTm ad = new FoxCustomerTm(this);
        ad.setAdListener(listener);
        ad.loadAd(slotId, "host-user-1");
        return ad;
    }

    /** Draws a custom ad's JSON as a line of text, reports it seen, and opens it on a tap. */
    public TextView drawCustomAd(final FoxCustomerTm ad, String json) {
        final FoxResponseBean.DataBean data = new Gson().fromJson(json, FoxResponseBean.DataBean.class);
        TextView item = new TextView(this);
        item.setText(data.getExtTitle() + ": " + data.getExtDesc());
        item.setOnClickListener(v -> {
            ad.adClicked();
            ad.openFoxActivity(data.getActivityUrl());
        });
        root.addView(item);
        ad.adExposed();
        return item;
    }

    /** An info-feed ad the host draws from an ad's JSON (its image and title), which taps on them open. */
    public LinearLayout showInfoFeedAd(int slotId, String json, FoxListener listener) {
        FoxInfoFeedAd ad = new FoxInfoFeedAd(this);
        ad.setData(new Gson().fromJson(json, FoxResponseBean.DataBean.class));
        ad.setAdslotId(slotId);
        ad.setAdListener(listener);
        LinearLayout item = new LinearLayout(this);
        FoxWebImageView image = new FoxWebImageView(this);
        image.setImageUrl(ad.getImageUrl(), 0);
        TextView title = new TextView(this);
        title.setText(ad.getExtTitle());
        item.addView(image);
        item.addView(title);
        root.addView(item);
        ad.registerViewForInteraction(item, Arrays.<View>asList(image, title), null);
        return item;
    }

    /** The holders of the text-link, info-stream, splash and template feed ads. */
    public final FoxTextLinkHolder textLinkHolder = new FoxTextLinkHolderImpl();
    public final FoxNativeInfoHolder infoStreamHolder = new FoxNativeInfoHolderImpl();
    public final FoxNativeSplashHolder splashHolder = new FoxNativeSplashHolderImpl();
    public final FoxTempletInfoFeedHolder templetHolder = new FoxTempletInfoFeedHolderImpl();

    /** Adds a loaded ad's view (from a holder's listener) to the screen. */
    public void addAd(View view) {
        root.addView(view);
    }
}
