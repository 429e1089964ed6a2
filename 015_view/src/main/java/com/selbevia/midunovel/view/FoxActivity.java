/*
 * Shows a web page in a FoxBrowserLayout, started by static helpers that put the URL, a bottom-bar
 * flag and a source value into intent extras. onCreate reads those extras, loads the URL and shows
 * or hides the layout's controller. The hardware back key and the layout's back button both go
 * through handleBackPress. Pages whose URL contains "magicVideoSDK" hand back to JS; other pages
 * step back in history or close. Closing posts a reward event with the last URL, finishes, and may
 * start a routed activity, preferring the static nextIntent.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.selbevia.midunovel.view.video.util.AdUtils;
import com.selbevia.midunovel.view.video.EventCenter;

public class FoxActivity extends Activity {

    // bundle key
    private String url = null;
    /**
     * Defaults to true; onCreate overwrites it from extras, which every starter below always
     * supplies.
     */
    private boolean showBottomBar = true;
    /**
     * Source value carried into the reward event posted by finishWithReward; -1 until read from
     * the extras.
     */
    private int from = -1;
    private FoxBrowserLayout browserLayout;
    /**
     * Static so the intent given to startWithNextIntent reaches the new instance's
     * closeOrRedirect; every instance sees the last assigned value.
     */
    private static Intent nextIntent;

    public FoxBrowserLayout getBrowserLayout() {
        return browserLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fox_activity_in_sdk);
        if (getIntent() != null) {
            url = getIntent().getExtras().getString("BUNDLE_KEY_URL");
            showBottomBar = getIntent().getExtras().getBoolean("BUNDLE_KEY_SHOW_BOTTOM_BAR");
            from = getIntent().getExtras().getInt("BUNDLE_KEY_FROM");
        }
        browserLayout = findViewById(R.id.tm_common_web_browser_layout);
        if (!TextUtils.isEmpty(url)) {
            browserLayout.loadUrl(url);
        }
        if (!showBottomBar) {
            browserLayout.hideController();
        } else {
            browserLayout.showController();
        }
        browserLayout.setBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBackPress(false);
            }
        });
    }

    /**
     * A null or empty url starts nothing; FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such
     * as the application, start this activity.
     */
    public static void startWithUrl(Context context, String url, int from) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, FoxActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BUNDLE_KEY_URL", url);
            intent.putExtra("BUNDLE_KEY_SHOW_BOTTOM_BAR", true);
            intent.putExtra("BUNDLE_KEY_FROM", from);
            context.startActivity(intent);
        }
    }

    /**
     * Same as startWithUrl, except the caller chooses whether the bottom bar is shown.
     */
    public static void startWithUrlAndBar(Context context, String url, int from, boolean isShowBar) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, FoxActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BUNDLE_KEY_URL", url);
            intent.putExtra("BUNDLE_KEY_SHOW_BOTTOM_BAR", isShowBar);
            intent.putExtra("BUNDLE_KEY_FROM", from);
            context.startActivity(intent);
        }
    }

    /**
     * The intent is stored before the start so closeOrRedirect can launch it when this page
     * closes; with an empty url, nextIntent is left unchanged.
     */
    public static void startWithNextIntent(Context context, String url, Intent intent, int from) {
        if (!TextUtils.isEmpty(url)) {
            nextIntent = intent;
            Intent startIntent = new Intent(context, FoxActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("BUNDLE_KEY_URL", url);
            startIntent.putExtra("BUNDLE_KEY_SHOW_BOTTOM_BAR", true);
            startIntent.putExtra("BUNDLE_KEY_FROM", from);
            context.startActivity(startIntent);
        }
    }


    /**
     * 始终使用默认配置，不跟随系统字体大小
     */
    @Override
    public Resources getResources() {
        // Every call resets the shared Resources to default configuration values, such as a font
        // scale of 1.0, so system font size settings do not change this page.
        Resources res = super.getResources();
        Configuration newConfig = new Configuration();
        newConfig.setToDefaults();
        if (res != null) {
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from another activity, the layout gets handleAction(true).
        browserLayout.handleAction(true);
    }

    public void handleBackPress(boolean isSystemKey) {
        // Only a true flag skips the JS check; onKeyDown and the layout's back button both pass
        // false.
        if (isSystemKey) {
            closeOrRedirect();
        } else {
            // magicVideoSDK 页面的返回交给 js 处理
            if (null != browserLayout && !TextUtils.isEmpty(browserLayout.getPageUrl()) && browserLayout.getPageUrl().contains("magicVideoSDK")) {
                if (browserLayout.jsSdk != null) {
                    browserLayout.jsSdk.callActivityBackJs();
                }
            } else {
                // 否则走 closeOrRedirect 逻辑
                closeOrRedirect();
            }
        }
    }

    private void closeOrRedirect() {
        // Runs before either branch, so ad info and the download URL are cleared even when only
        // going back in history.
        resetBrowser();
        if (browserLayout.canGoBack()) {
            browserLayout.goBack();
        } else {
            // Loading about:blank clears the shown page before the activity finishes.
            browserLayout.loadUrl("about:blank");
            finishWithReward();
            // With a router target, nextIntent wins over a plain intent for that class and the
            // target is cleared either way; with no target, nextIntent is not used.
            Class activity = ActivityRouter.getInstance(this).getTargetActivity();
            if (activity != null) { //用外部的Activity
                if (nextIntent == null) {
                    startActivity(new Intent(this, activity));
                    ActivityRouter.getInstance(this).clearTargetActivity();
                } else {
                    startActivity(nextIntent);
                    ActivityRouter.getInstance(this).clearTargetActivity();
                }
            }
        }
    }

    public void finishWithReward() {
        // Any exception from reading the URL or posting the event is swallowed, so finish() still
        // runs.
        try {
            if (null != browserLayout) {
                if (!AdUtils.isEmpty(browserLayout.getLastUrl())) {
                    EventCenter.getInstance().post("KEY_AD_CALLBACK_AD_REWARD", browserLayout.getLastUrl(), from);
                }
            }
        } catch (Exception e) {
        }
        finish();
    }

    private void resetBrowser() {
        if (null != browserLayout) {
            browserLayout.setStatusEnabled(true);
            browserLayout.setAdInfo(null);
            browserLayout.setDownloadUrl(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = event.getKeyCode();
        switch (key) {
            // Returning true consumes the key, so default handling does not finish the activity
            // before the back logic runs.
            case KeyEvent.KEYCODE_BACK:
                handleBackPress(false);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
