/*
 * Drives FoxActivity through a stored SDK config and StandIn's ad server, checking the landing
 * page, Back and close handling, messages to the page, and the page's APK downloads with their
 * notifications, dialog and reports. setUp waits for the SDK config, stores the slot id under
 * "ad-key" and registers an observer on that key, so every message FoxActivity sends for the ad
 * lands in events. open() launches FoxActivity the way the SDK does and builds the recorded Intent
 * into a resumed activity. Asynchronous results are awaited through StandIn's until, watch, await
 * and settle, and reports() sorts what the server received so arrival order never matters.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AdServer;
import support.StandIn;

/**
 * FoxActivity opens the landing page in FoxBrowserLayout; Back, close, the ad's
 * messages; the page's downloads through PopLayerDownloadManage and the download dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FoxActivityTest {
    /**
     * Collects the application returned by StandIn.startSdk; starActivity and the shadow's
     * started-activity queue both go through it.
     */
    private Application app;
    private String apkUrl;
    /**
     * Each entry is the (key, value) pair the observer got: index 0 is the activity's own
     * announcement and index 1 the close message, as the first test shows.
     */
    private final List<Object[]> events = new ArrayList<>();
    /**
     * Filled by StandIn.watch with every value it samples, so assertions can see intermediate
     * states such as progress.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        app = StandIn.startSdk();
        // The tests read or replace "tuia_sdk_config", and FoxActivity's close button and download
        // flow depend on it, so nothing starts before the SDK has stored a value.
        StandIn.until(() -> !FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "").isEmpty());
        FoxBaseSPUtils.getInstance().setString("ad-key", "300"); // the slot id, as the ad stores it on a click
        // Registered under the same key that open() passes, so FoxActivity's notifications for
        // this ad reach events.
        FoxListenerManager.getInstance().registrationObserver("ad-key", new FoxListenerObserver() {
            @Override
            public void update(String key, Object value) {
                events.add(new Object[]{key, value});
            }
        });
        // Built before clear() so every test downloads from the same URL, and apk() can derive the
        // file name from it.
        apkUrl = StandIn.get().url() + "/activity/redirect?orderId=1001";
        // Forgets the startup requests, so received() and reports() see only what the test itself
        // caused.
        StandIn.get().clear();
    }

    private ActivityController<FoxActivity> open() {
        // The launch is only recorded by the shadow application; each call consumes one recorded
        // Intent, so two open() calls build two separate activities.
        FoxActivity.starActivity(app, "ad-key", StandIn.get().url() + "/landing?orderId=1001", 5);
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start and resume, so the browser layout and its WebView exist when
        // the method returns.
        return Robolectric.buildActivity(FoxActivity.class, started).setup();
    }

    private static FoxBrowserLayout browser(FoxActivity activity) {
        return activity.findViewById(R.id.tm_common_web_browser_layout);
    }

    private static FoxBrowserLayout.TAHandler page(FoxActivity activity) {
        // Returns the object the browser registered under the JavaScript name "TAHandler", letting
        // a test call it the way the page's script would.
        return (FoxBrowserLayout.TAHandler) shadowOf(browser(activity).getWebView()).getJavascriptInterface("TAHandler");
    }

    private boolean seenStartingWith(String prefix) {
        for (String s : seen) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The download's notification id: null when absent, "silent" when it alerts once without sound, vibration or lights. */
    private String alerts(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // defaults of 0 means no default sound, vibration or lights; together with
        // FLAG_ONLY_ALERT_ONCE that counts as silent, and any other combination as alerting.
        return n == null ? null : n.defaults == 0 && (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0 ? "silent" : "alerting";
    }

    private File apk(String suffix) {
        // The file name is the MD5 of the download URL plus a suffix; the tests expect "tm.apk"
        // for a finished download and no plain ".apk" file left beside it.
        return new File(FoxBaseCommonUtils.getDownLoadPath("tm"), FoxBaseEncryptUtils.encryptMD5ToString(apkUrl) + suffix);
    }

    /** The sub_type of each 157 report and the businessType of each data check, sorted. */
    private static List<String> reports() throws Exception {
        List<String> list = new ArrayList<>();
        for (AdServer.Received r : StandIn.get().received()) {
            // A 157 report carries its fields inside a nested "json" object; data checks carry
            // businessType as a request parameter.
            if (r.path.endsWith("sdkBuryPoint")) {
                JSONObject json = new JSONObject(r.body).getJSONObject("json");
                list.add("157 sub_type " + json.getString("sub_type"));
            } else if (r.path.endsWith("sdkTestTool")) {
                list.add("check " + r.get("businessType"));
            }
        }
        // Sorting makes the list independent of the order in which the asynchronous reports
        // arrived.
        Collections.sort(list);
        return list;
    }

    @Test
    public void thePageOpensWithItsBarBackWalksTheHistoryThenCloseTellsTheAd() {
        String url = StandIn.get().url() + "/landing?orderId=1001";
        FoxActivity activity = open().get();

        WebView web = browser(activity).getWebView();
        // The page loads exactly the URL passed to starActivity, with nothing appended.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_controller_back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_controller_close).getVisibility());
        assertEquals("key_activity_example", events.get(0)[0]);
        // The activity sends itself as the value, so an observer can hold the live activity.
        assertSame(activity, events.get(0)[1]);

        // Two history entries make the WebView able to go back, so Back must call goBack instead
        // of finishing.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "&page=2");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The reward JSON the page hands over becomes the value of the close message sent when the
        // activity finishes.
        page(activity).reward("{\"coins\":5}");
        // After the one goBack there is no earlier entry left, so this Back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals("key_ad_clos", events.get(1)[0]);
        assertEquals("{\"coins\":5}", events.get(1)[1]);
    }

    @Test
    public void anEarlierObserverOfTheAdsKeyLeavingKeepsTheCurrentOne() {
        // A fresh lambda is a different observer, so removing it must leave setUp's observer
        // registered and still receiving the first message.
        FoxListenerManager.getInstance().unregistrationObserver("ad-key", (key, value) -> { });
        open();
        assertEquals("key_activity_example", events.get(0)[0]);
    }

    @Test
    public void theStoredConfigSwitchesTheCloseButtonAndTheDownloadFlow() {
        // With the config StandIn serves by default, the browser takes the new download flow.
        assertTrue(browser(open().get()).isNewDownloadType());

        // Replacing the stored config before the next open() turns off the close button and
        // selects the old download flow.
        FoxBaseSPUtils.getInstance().setString("tuia_sdk_config", "{\"supportClose\":false,\"showType\":2}");
        FoxActivity oldFlow = open().get();
        assertEquals(View.GONE, oldFlow.findViewById(R.id.browser_controller_close).getVisibility());
        assertFalse(browser(oldFlow).isNewDownloadType());
        // its own download's notifications alert once, silently
        WebView web = browser(oldFlow).getWebView();
        // A link to the APK makes the page request the package info first; the download only
        // starts once the WebView's download listener is called.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, apkUrl);
        StandIn.await("/advert/sdk/getSdkMsg", 1);
        StandIn.settle();
        shadowOf(web).getDownloadListener().onDownloadStart(apkUrl, "", "", "application/vnd.android.package-archive", 0);
        // Samples notification 1 until notification 0 appears, so every state of notification 1
        // during the download is checked, not just the last one.
        StandIn.watch(() -> alerts(1), seen::add, () -> alerts(0) != null);
        assertTrue(seen.toString(), seen.contains("silent"));
        assertFalse(seen.toString(), seen.contains("alerting"));
        assertEquals("silent", alerts(0));
    }

    @Test
    public void theAdsMessagesReachThePage() {
        FoxActivity activity = open().get();
        activity.sendMessage(1, "video \"done\"");
        // The message is passed as a JavaScript string literal, so its inner quotes arrive
        // escaped: video "done" becomes "video \"done\"".
        assertEquals("javascript:sdkPlayVideoCallBack(1,\"video \\\"done\\\"\")", shadowOf(browser(activity).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void theIntentToOpenOnCloseOpensOnlyAfterThePageItWasGivenWith() {
        // With a registered target class, finishing the page opens the Intent given to
        // starActivity, LandActivity here, in place of that class.
        FoxShTmManager.getInstance(app).register(Activity.class);
        FoxActivity.starActivity(app, "ad-key", StandIn.get().url() + "/landing?orderId=1001", new Intent(app, LandActivity.class), 5);
        Robolectric.buildActivity(FoxActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().finishPage();
        assertEquals(LandActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Registered again so the second open(), which passes no Intent, must fall back to the
        // registered class.
        FoxShTmManager.getInstance(app).register(Activity.class);
        open().get().finishPage();
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePageDownloadsAnAbsentAppWithProgressThenInstallsItAndReports() throws Exception {
        final FoxActivity activity = open().get();
        final WebView web = browser(activity).getWebView();
        // getAppInfo makes the activity fetch the package info for order 1001 from getSdkMsg
        // before any download.
        page(activity).getAppInfo("1001");
        StandIn.await("/advert/sdk/getSdkMsg", 1);
        StandIn.settle();

        page(activity).dealH5Download(apkUrl);
        // Every URL the WebView loads is recorded until the page is told the download finished
        // with state 2, so the progress calls in between stay visible.
        StandIn.watch(() -> shadowOf(web).getLastLoadedUrl(), seen::add,
                () -> "javascript:TAHandler.downloadCompleted('2');".equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(seen.toString(), seenStartingWith("javascript:TAHandler.downloadProgress('"));
        assertTrue(apk("tm.apk").exists());
        // The download ends up only under the "tm.apk" name; no plain ".apk" file remains.
        assertFalse(apk(".apk").exists());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Once the package is installed, the page is told state 3.
        StandIn.install("com.example.game");
        StandIn.until(() -> "javascript:TAHandler.downloadCompleted('3');".equals(shadowOf(web).getLastLoadedUrl()));
        StandIn.await("/reportTestLog/sdkTestTool", 5);
        // One 157 report with sub_type 0 and data checks 1 to 5 are expected for a full download,
        // install and installed check.
        assertEquals("[157 sub_type 0, check 1, check 2, check 3, check 4, check 5]", reports().toString());
    }

    @Test
    public void aPageOfAnotherHostThatThePageLinksToGetsNoDownloadFromTAHandler() {
        FoxActivity activity = open().get();
        WebView web = browser(activity).getWebView();
        // The WebView client is told that a page on another host started, after which TAHandler
        // calls from it must do nothing.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/page", null);
        page(activity).getAppInfo("1001");
        page(activity).dealH5Download(apkUrl);
        StandIn.settle();
        // Neither the package info nor the APK is requested, and the WebView loads no callback, so
        // its last URL is still the landing page.
        assertTrue(StandIn.get().received("/advert/sdk/getSdkMsg").isEmpty());
        assertTrue(StandIn.get().received("/activity/redirect").isEmpty());
        assertEquals(StandIn.get().url() + "/landing?orderId=1001", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePageInstallsADownloadedApkAndOpensAnInstalledApp() throws Exception {
        FoxActivity activity = open().get();
        WebView web = browser(activity).getWebView();
        page(activity).getAppInfo("1001");
        StandIn.await("/advert/sdk/getSdkMsg", 1);
        StandIn.settle();
        // An empty file under the finished name makes the activity treat the APK as already
        // downloaded, so it goes straight to installing.
        apk("tm.apk").getParentFile().mkdirs();
        apk("tm.apk").createNewFile();

        page(activity).dealH5Download(apkUrl);
        StandIn.idle();
        assertEquals("javascript:TAHandler.downloadCompleted('2');", shadowOf(web).getLastLoadedUrl());
        // The installer Intent is started from the activity itself, with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        StandIn.install("com.example.game");
        page(activity).toOpenApp();
        StandIn.idle();
        assertEquals("javascript:TAHandler.downloadCompleted('3');", shadowOf(web).getLastLoadedUrl());
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        StandIn.await("/api/v1/activity/sdkBuryPoint", 2);
        // The pre-existing file means the APK URL is never requested.
        assertTrue(StandIn.get().received("/activity/redirect").isEmpty());
        // This path sends sub_types 1 and 2 and only data checks 1 and 4, unlike the full
        // download's sub_type 0 with checks 1 to 5.
        assertEquals("[157 sub_type 1, 157 sub_type 2, check 1, check 4]", reports().toString());
    }

    private static String dialogText(FoxActivity activity, int id) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FoxDownloadDialog");
        // Returns null while the dialog is absent or has no view yet, which lets StandIn.watch
        // poll it safely before it exists.
        return dialog == null || dialog.getView() == null ? null : ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void aDownloadAdOpensTheDialogThatDownloadsWithProgressThenOffersInstallThenOpen() throws Exception {
        ActivityController<FoxActivity> controller = open();
        final FoxActivity activity = controller.get();
        WebView web = browser(activity).getWebView();
        // the page's download link: its package info, then the download the WebView hands over
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, apkUrl);
        StandIn.await("/advert/sdk/getSdkMsg", 1);
        StandIn.settle();
        shadowOf(web).getDownloadListener().onDownloadStart(apkUrl, "", "", "application/vnd.android.package-archive", 0);

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.watch(() -> {
            Notification progress = shadowOf(notifications).getNotification(1);
            // Records notification 1's progress value and whether it alerts, until the dialog's
            // button shows the text it offers once the download is finished.
            return progress == null ? null : "progress " + progress.extras.getInt(Notification.EXTRA_PROGRESS) + " " + alerts(1);
        }, seen::add, () -> "立即安装".equals(dialogText(activity, R.id.tvAppDownloadBar)));
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FoxDownloadDialog");
        TextView button = dialog.getView().findViewById(R.id.tvAppDownloadBar);
        assertTrue(seen.toString(), seenStartingWith("progress "));
        // No progress notification may alert; the whole seen list is checked as one string.
        assertFalse(seen.toString(), seen.toString().contains("alerting"));
        assertEquals("Example Game", dialogText(activity, R.id.tvAppName));
        assertTrue(apk("tm.apk").exists());
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        StandIn.install("com.example.game");
        // Pausing and resuming makes the dialog check the install again, switching its button to
        // the text that opens the app.
        controller.pause().resume();
        assertEquals("打开领取奖励", button.getText().toString());
        button.performClick();
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        StandIn.await("/api/v1/activity/sdkBuryPoint", 2);
        StandIn.await("/reportTestLog/sdkTestTool", 4);
        // The dialog path sends 157 sub_types 0 and 2 with data checks 1 to 4.
        assertEquals("[157 sub_type 0, 157 sub_type 2, check 1, check 2, check 3, check 4]", reports().toString());

        dialog.getView().findViewById(R.id.reDownloadClose).performClick();
        // Closing the dialog removes its fragment once the main looper has run.
        StandIn.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FoxDownloadDialog"));
    }

    @Test
    public void aFailedDownloadTellsThePageAndTheDialogOffersARetry() throws Exception {
        final FoxActivity activity = open().get();
        final WebView web = browser(activity).getWebView();
        // Order 404 is one the server has no APK for, so the download fails.
        String missing = StandIn.get().url() + "/activity/redirect?orderId=404";

        page(activity).dealH5Download(missing);
        // A failed download reaches the page as state 5.
        StandIn.until(() -> "javascript:TAHandler.downloadCompleted('5');".equals(shadowOf(web).getLastLoadedUrl()));

        shadowOf(web).getDownloadListener().onDownloadStart(missing, "", "", "application/vnd.android.package-archive", 0);
        // The dialog also reports the failure through its button text, which the test waits for.
        StandIn.until(() -> "下载失败请点击重试".equals(dialogText(activity, R.id.tvAppDownloadBar)));
    }
}
