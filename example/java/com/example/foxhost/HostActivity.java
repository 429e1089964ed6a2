package com.example.foxhost;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.midunovel.nativead.Ad;
import com.selbevia.midunovel.nativead.AdCallBack;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.FoxCircleImageView;
import com.selbevia.midunovel.view.FoxDownloadProgressBar;
import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.FoxShListener;
import com.selbevia.midunovel.view.FoxShView;
import com.selbevia.midunovel.view.FoxSize;
import com.selbevia.midunovel.view.FoxStreamerView;
import com.selbevia.midunovel.view.FoxTbScreen;
import com.selbevia.midunovel.view.video.FoxVideoListener;
import com.selbevia.midunovel.view.video.FoxVideoView;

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

    /**
     * The splash ad, as a host's launch screen shows it: full screen, then this screen again
     * (countdown, skip, or the ad's landing page closed).
     */
    public FoxShView showSplash(int slotId, FoxShListener listener) {
        FoxShView splash = new FoxShView(this);
        splash.setCountTtime(5);
        setContentView(splash);
        splash.setTargetClass(this, HostActivity.class);
        splash.setAdListener(listener);
        splash.loadAd(slotId);
        return splash;
    }

    /** A banner at the top of the screen. */
    public FoxStreamerView showBanner(int slotId, FoxListener listener) {
        FoxStreamerView banner = new FoxStreamerView(this, FoxSize.LANDER_TMBr);
        root.addView(banner, 1);
        banner.setAdListener(listener);
        banner.loadAd(slotId, "host-user-1");
        return banner;
    }

    /** An interstitial: its dialog shows once its image has loaded. */
    public FoxTbScreen showInterstitial(int slotId, FoxListener listener) {
        FoxTbScreen screen = new FoxTbScreen(this);
        screen.setAdListener(listener);
        screen.loadAd(slotId);
        return screen;
    }

    /** The reward video: loaded first, played when the user asks for the reward. */
    public FoxVideoView rewardVideo;

    public void loadRewardVideo(String slotId, FoxVideoListener listener) {
        rewardVideo = new FoxVideoView(this, "host-user-1", "example-app", slotId, null, listener);
        rewardVideo.loadAd();
    }

    public void playRewardVideo() {
        if (rewardVideo.checkLocalData()) {
            rewardVideo.openNewVideoTask(this, false);
        }
    }

    /**
     * The widgets: a round image (the attributes its layout gives, wall_shape 1) and a download
     * progress bar.
     */
    public void showWidgets(AttributeSet roundImage, String imageUrl, int progress) {
        FoxCircleImageView image = new FoxCircleImageView(this, roundImage);
        root.addView(image, new LinearLayout.LayoutParams(96, 96));
        image.setImageUrl(imageUrl, 0);
        FoxDownloadProgressBar bar = new FoxDownloadProgressBar(this);
        root.addView(bar, new LinearLayout.LayoutParams(400, 80));
        bar.setProgress(progress);
    }
}
