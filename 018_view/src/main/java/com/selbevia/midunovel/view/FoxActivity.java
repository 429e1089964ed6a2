/*
 * Shows an ad landing page in a full-screen browser layout. The static starActivity overloads
 * build a new-task intent carrying the URL, a bottom-bar flag, a source number and an ad id, and
 * onCreate reads those extras back into fields. Back presses, from the hardware key or the
 * on-screen button, go through handleBackPress. That path either hands control to the page's
 * script bridge, steps back through web history, or blanks the page and closes. Closing sends a
 * close message through FoxListenerManager, starts any pending target activity or stored intent,
 * then finishes.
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

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.liulishuo.okdownload.OkDownload;

public class FoxActivity extends Activity {

    private String url = null;
    private boolean showBottomBar = true;
    private FoxBrowserLayout browserLayout;
    private int from = -1;
    /**
     * Sent as the third argument of the close message. FoxCustomerTm passes its observer id here.
     * It is null when the overload without fromAd was used, because getStringExtra returns null
     * for a missing key.
     */
    private String fromAd;
    /**
     * Static so the intent given to the Intent-taking starActivity overload is still there when an
     * instance later runs startTargetActivity, which starts it once and then clears it.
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
            // The extra keys must match those written by the starActivity overloads.
            // Bundle.getBoolean and getInt return false and 0 for missing keys, which overwrite
            // the field defaults.
            url = getIntent().getExtras().getString("BUNDLE_KEY_URL");
            showBottomBar = getIntent().getExtras().getBoolean("BUNDLE_KEY_SHOW_BOTTOM_BAR");
            from = getIntent().getExtras().getInt("BUNDLE_KEY_FROM");
            fromAd = getIntent().getStringExtra("BUNDLE_KEY_FROM_AD");
        }
        browserLayout = findViewById(R.id.tm_common_web_browser_layout);
        if (!TextUtils.isEmpty(url)) {
            browserLayout.loadUrl(url);
        }
        if (!showBottomBar) {
            browserLayout.hideBrowserController();
        } else {
            browserLayout.showBrowserController();
        }
        // The on-screen back button passes false, the same as onKeyDown, so a page carrying the
        // marker can handle back itself.
        browserLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress(false);
            }
        });
    }

    /**
     * Returns without starting anything when the context is null or the URL is empty.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context such as the Application start this
     * activity. Exceptions from startActivity are printed, not thrown.
     */
    public static void starActivity(Context context, String fromAd, String url, int from) {
        if (context == null || TextUtils.isEmpty(url)) return;

        try {
            Intent intent = new Intent(context, FoxActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BUNDLE_KEY_URL", url);
            intent.putExtra("BUNDLE_KEY_SHOW_BOTTOM_BAR", true);
            intent.putExtra("BUNDLE_KEY_FROM", from);
            intent.putExtra("BUNDLE_KEY_FROM_AD", fromAd);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, but fromAd is never set, so close messages from that activity
     * carry null.
     */
    public static void starActivity(Context context, String url, int from) {
        if (context == null || TextUtils.isEmpty(url)) return;

        try {
            Intent intent = new Intent(context, FoxActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BUNDLE_KEY_URL", url);
            intent.putExtra("BUNDLE_KEY_SHOW_BOTTOM_BAR", true);
            intent.putExtra("BUNDLE_KEY_FROM", from);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the only overload that lets the caller hide the bottom bar. Unlike the others, it
     * has no try/catch, so exceptions from startActivity reach the caller.
     */
    public static void starActivity(Context context, String fromAd, String url, int from, boolean showBottomBar) {
        if (context == null || TextUtils.isEmpty(url)) return;

        Intent intent = new Intent(context, FoxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_KEY_URL", url);
        intent.putExtra("BUNDLE_KEY_SHOW_BOTTOM_BAR", showBottomBar);
        intent.putExtra("BUNDLE_KEY_FROM", from);
        intent.putExtra("BUNDLE_KEY_FROM_AD", fromAd);
        context.startActivity(intent);
    }

    /**
     * The given intent is parked in the static nextIntent before the browser starts. On close,
     * startTargetActivity launches that intent instead of a plain intent to the pending class.
     */
    public static void starActivity(Context context, String fromAd, String url, Intent intent, int from) {
        if (context == null || TextUtils.isEmpty(url)) return;

        try {
            nextIntent = intent;
            Intent newIntent = new Intent(context, FoxActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("BUNDLE_KEY_URL", url);
            newIntent.putExtra("BUNDLE_KEY_SHOW_BOTTOM_BAR", true);
            newIntent.putExtra("BUNDLE_KEY_FROM", from);
            newIntent.putExtra("BUNDLE_KEY_FROM_AD", fromAd);
            context.startActivity(newIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies a default configuration on every access, so system font settings are not used.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        if (res != null) {
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs each time the activity comes back from the stopped state, for example after the
        // user returns from another app.
        browserLayout.dralClickAction(true);
    }


    /**
     * A true value always calls goBack. With false, a loaded URL containing "magicVideoSDK"
     * delegates back handling to the page through callActivityBackJs and nothing else happens
     * here. If foxWebjsSdk is null, the press does nothing. Any other URL calls goBack.
     */
    public void handleBackPress(boolean isBackKey) {
        if (isBackKey) {
            goBack();
        } else {
            if (browserLayout != null && !TextUtils.isEmpty(browserLayout.getLoadUrl()) &&
                    browserLayout.getLoadUrl().contains("magicVideoSDK")) {
                if (browserLayout.foxWebjsSdk != null) {
                    browserLayout.foxWebjsSdk.callActivityBackJs();
                }
            } else {
                goBack();
            }
        }
    }

    /**
     * Download state is reset before every back step. When history is exhausted, the page is
     * replaced with about:blank before closeAd finishes the activity.
     */
    public void goBack() {
        resetDownloadState();
        if (browserLayout.canGoBack()) {
            browserLayout.goBack();
        } else {
            browserLayout.loadUrl("about:blank");
            closeAd();
        }
    }

    /**
     * FoxCustomerTm.update matches this key and forwards the value to onAdActivityClose. The value
     * is the layout data, or "" when the layout is null or its data is empty. The message is sent
     * before the target activity starts and before finish.
     */
    public void closeAd() {
        if (browserLayout != null && !FoxBaseCommonUtils.isEmpty(browserLayout.getData())) {
            FoxListenerManager.getInstance().sendMsg("key_ad_clos", browserLayout.getData(), fromAd);
        } else {
            FoxListenerManager.getInstance().sendMsg("key_ad_clos", "", fromAd);
        }
        startTargetActivity();
        finish();
    }

    /**
     * Nothing starts when no class is pending, and in that case nextIntent stays set. Otherwise
     * nextIntent wins over a plain intent to the class and is then cleared. Pending state is reset
     * in both branches, so a later close does not start the class again.
     */
    public void startTargetActivity() {
        Class cls = FoxPendingActivity.getInstance(FoxActivity.this).getActivityClass();
        if (cls != null) {
            if (nextIntent == null) {
                startActivity(new Intent(FoxActivity.this, cls));
                FoxPendingActivity.getInstance(FoxActivity.this).reset();
            } else {
                startActivity(nextIntent);
                nextIntent = null;
                FoxPendingActivity.getInstance(FoxActivity.this).reset();
            }
        }
    }

    /**
     * Restores the download bar flag to true and clears the package bean and download URL held by
     * the layout.
     */
    private void resetDownloadState() {
        if (browserLayout != null) {
            browserLayout.setShowDownloadBar(true);
            browserLayout.setPackageBaen(null);
            browserLayout.setDownloadUrl(null);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the default handling never finishes the activity
        // directly. All other keys fall through to the default.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                handleBackPress(false);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels the layout's two tasks, all downloads on OkDownload's shared dispatcher and the
        // notification with id "1". Any exception is swallowed so that super.onDestroy still runs.
        try {
            if (browserLayout.specialTask != null) {
                browserLayout.specialTask.cancel();
            }
            if (browserLayout.commonTask != null) {
                browserLayout.commonTask.cancel();
            }
            OkDownload.with().downloadDispatcher().cancelAll();
            FoxBaseCommonUtils.cancelNotify(this, "1");
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
