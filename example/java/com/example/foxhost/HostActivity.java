package com.example.foxhost;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.midunovel.nativead.Ad;
import com.selbevia.midunovel.nativead.AdCallBack;
import com.selbevia.midunovel.view.FoxActivity;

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
}
