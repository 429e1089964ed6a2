package com.example.foxhost;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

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

    /**
     * Opens an ad's landing page in the SDK's browser; key is the ad's, under which the SDK tells
     * it of the page's events.
     */
    public void openLandingPage(String key, String url) {
        FoxActivity.starActivity(this, key, url, 0);
    }
}
