/*
 * Runs the whole SDK tour as one Robolectric test: each step builds a HostActivity, drives an ad
 * or screen through it, and prints what happened and what the ad service behind StandIn received.
 * It waits through StandIn's until, await, watch, settle and idle rather than fixed sleeps,
 * because SDK work finishes on other threads and on the main looper. Steps share state: the
 * preferences the SDK stored at init, ShadowApplication's queue of started intents, and StandIn's
 * received list. printReceived prints that list and clears it, so each step shows only its own
 * requests. Order matters: init and its reports first, then the crash and restart, web ads,
 * landing pages and downloads, other screens, floating and window ads, image ads and feeds.
 */
package com.example.foxhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbevia.midunovel.base.FoxRouteActivity;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.cache.FoxBaseCacheUtils;
import com.selbevia.midunovel.base.util.xpopup.widget.SmartDragLayout;
import com.selbevia.midunovel.nativead.AdCallBack;
import com.selbevia.midunovel.nativead.AdWebView;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.FoxBrowserLayout;
import com.selbevia.midunovel.view.FoxNsTmListener;
import com.selbevia.midunovel.view.FoxCustomerTm;
import com.selbevia.midunovel.view.FoxInfoFeedAd;
import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.FoxWallView;
import com.selbevia.midunovel.view.FoxSDK;
import com.selbevia.midunovel.view.PopupActivityDialog;
import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.holder.FoxFloatingWebHolder;
import com.selbevia.midunovel.view.holder.FoxFloatingWebHolderImpl;
import com.selbevia.midunovel.view.FoxCircleImageView;
import com.selbevia.midunovel.view.FoxShListener;
import com.selbevia.midunovel.view.FoxShView;
import com.selbevia.midunovel.view.FoxStreamerView;
import com.selbevia.midunovel.view.video.FoxVideoListener;
import com.selbevia.midunovel.view.banner.FoxCycleViewPager;
import com.selbevia.midunovel.view.feed.IFoxTempletInfoFeedAd;
import com.selbevia.midunovel.view.holder.FoxInfoAd;
import com.selbevia.midunovel.view.holder.FoxNativeInfoHolder;
import com.selbevia.midunovel.view.holder.FoxNativeSplashHolder;
import com.selbevia.midunovel.view.holder.FoxSplashAd;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolder;
import com.selbevia.midunovel.view.holder.FoxTextLintAd;
import com.selbevia.midunovel.view.interfaces.FoxTextLinkHolder;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.FoxJFView;
import com.selbevia.midunovel.view.FoxVideoDialog;
import com.selbevia.midunovel.view.LandActivity;
import com.selbevia.midunovel.view.WebDialogFragment;
import com.selbevia.midunovel.view.bean.ChatMsgEntity;
import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import standin.AdServer;
import support.PageScript;
import support.Callbacks;
import support.StandIn;
import support.Touch;

/**
 * Starts the example host app under Robolectric against the stand-in ad service and prints what
 * each part of the SDK did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RunExample {

    @BeforeClass
    public static void startStandIn() {
        // Printed once, before the test runs. Every step builds its URLs from StandIn.get().url().
        System.out.println("stand-in ad service: " + StandIn.get().url());
    }

    @Test
    public void run() throws Exception {
        // Robolectric creates HostApp from @Config before the test starts, so FoxSDK.init and
        // userEmpower have already been called by this point.
        HostApp app = (HostApp) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HostActivity.class).setup();

        step("init: FoxSDK.init(app, key, secret) and userEmpower(true) in HostApp.onCreate");
        // Init counts as done once the SDK has stored a non-empty tuia_sdk_config. until polls for
        // that instead of waiting a fixed time.
        StandIn.until(() -> !FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "").isEmpty());
        // await takes a path and a count, and here waits for one collectUserInfo request and one
        // reportCrash request.
        StandIn.await("/sdk/put/collectUserInfo", 1);
        StandIn.await("/api/v1/activity/reportCrash", 1);
        System.out.println("stored tuia_sdk_config = " + FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", ""));
        System.out.println("stored tuia_sdk_isSupportDownload = " + FoxBaseSPUtils.getInstance().getBoolean("tuia_sdk_isSupportDownload", false));
        printReceived();

        step("crash: an uncaught exception in the SDK is cached, then reported at the next start");
        try {
            // testCrash is expected to throw IllegalStateException. Passing it by hand to the
            // default uncaught-exception handler makes it reach whatever handler is installed, as
            // a real crash would, while the test thread lives on.
            FoxSDK.testCrash();
        } catch (IllegalStateException e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
        // A non-empty string under CRASH_CACHE shows the crash was kept for the next start.
        System.out.println("crash cached: " + !FoxBaseCacheUtils.readString(CRASH_CACHE).isEmpty());
        System.out.println("-- the host process starts again");
        // newProcess plays a restart of the host process, and init then runs again as
        // HostApp.onCreate would. The step waits for two reportCrash requests, then polls until
        // the cache is empty, which shows the report used it up.
        StandIn.newProcess();
        FoxSDK.init(app, HostApp.APP_KEY, HostApp.APP_SECRET);
        StandIn.await("/api/v1/activity/reportCrash", 2);
        StandIn.until(() -> FoxBaseCacheUtils.readString(CRASH_CACHE).isEmpty());
        System.out.println("crash cached after the report: " + !FoxBaseCacheUtils.readString(CRASH_CACHE).isEmpty());
        printReceived();

        step("download notification tapped: FoxRouteActivity opens the installed app, or installs the APK");
        ShadowApplication shadowApp = shadowOf(app);
        // A tap on the download notification is played by building FoxRouteActivity with the
        // extras that tap would carry. The first route names the host's own package, which is
        // installed, and the next started intent shows what it opened.
        Robolectric.buildActivity(FoxRouteActivity.class, new Intent()
                .putExtra("packageName", app.getPackageName()).putExtra("tuiaId", "1001")).setup();
        System.out.println("started: " + shadowApp.getNextStartedActivity());
        // An empty APK file is created under the SDK's download path for tm. This gives the second
        // route, for a package that is not installed, a file to hand to the installer.
        File apk = new File(FoxBaseCommonUtils.getDownLoadPath("tm"), "example.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        Robolectric.buildActivity(FoxRouteActivity.class, new Intent()
                .putExtra("packageName", "com.example.absent").putExtra("file", apk.getPath()).putExtra("tuiaId", "1001")).setup();
        System.out.println("started: " + shadowApp.getNextStartedActivity());
        // Waits for two sdkBuryPoint requests before printing what the two routes reported.
        StandIn.await("/api/v1/activity/sdkBuryPoint", 2);
        printReceived();

        step("web ad (nativead), dialog mode: HostActivity.showWebAd: new Ad(host, slot, userId), init(activity, null, ...), loadAd");
        // recorder fills callbacks with the AdCallBack method names in call order. Later waits
        // test this list for a name.
        List<String> callbacks = new ArrayList<>();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.showWebAd("example-web-slot", false, recorder(callbacks));
        StandIn.until(() -> callbacks.contains("onActivityShow"));
        // topPopup is the newest layer on the decor view, and pageOf finds its ad_webView.
        AdWebView page = pageOf(topPopup(host));
        System.out.println("callbacks: " + callbacks + "; the activity dialog shows " + shadowOf(page).getLastLoadedUrl());
        System.out.println("(Robolectric's WebView loads and runs nothing: below, the example tells the SDK the page has loaded"
                + " and hands it the messages the page's bridge would send)");
        // Robolectric's WebView runs no page, so the client's onPageFinished is called by hand.
        // The next lines then expect the bridge script to have been evaluated and one exposure
        // report.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        StandIn.await("/nativead/report/exposure", 1);
        // The script's length stands in for its text, which is long.
        System.out.println("page loaded -> the bridge script is injected (" + shadowOf(page).getLastEvaluatedJavascript().length()
                + " chars), the exposure is reported");
        // bridgeCall plays a page call. modalShow with a url is expected to put a new dialog on
        // top, whose page URL is read from the new top popup.
        bridgeCall(page, "modalShow", "{\"url\":\"" + StandIn.get().url() + "/nativead/more\"}");
        System.out.println("page calls modalShow -> the reward dialog shows " + shadowOf((WebView) pageOf(topPopup(host))).getLastLoadedUrl());
        bridgeCall(page, "myPrize", "{\"url\":\"" + StandIn.get().url() + "/nativead/prize\"}");
        System.out.println("page calls myPrize -> the prize dialog shows " + shadowOf((WebView) pageOf(topPopup(host))).getLastLoadedUrl());
        // Four Backs in a row step back through the stacked dialogs. Each one prints the callbacks
        // so far and the last script sent to the page. The regex swaps the long bridge script for
        // a short label whenever that script is the last thing evaluated.
        for (int i = 1; i <= 4; i++) {
            host.onBackPressed();
            System.out.println("Back " + i + " -> callbacks " + callbacks + "; last sent to the page: "
                    + shadowOf(page).getLastEvaluatedJavascript().replaceAll("(?s)^// The page side.*", "(the bridge script)"));
        }
        // show() brings the ad back and modalShow is sent with empty data. tuia_sdk_config is then
        // overwritten with showType 1 before the page's APK link is played, so the link is handled
        // under that config. The link wraps the APK address as an encoded url query value.
        host.webAd.show();
        bridgeCall(page, "modalShow", "{}");
        FoxBaseSPUtils.getInstance().setString("tuia_sdk_config", "{\"showType\":1}");
        String link = StandIn.get().url() + "/nativead/go?url=" + Uri.encode(StandIn.get().url() + "/nativead/app.apk");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        System.out.println("page link to the APK -> " + topPopup(host).getClass().getSimpleName() + " shows");
        // Polls until an activity is started, and the next line prints it as the installer.
        StandIn.until(() -> shadowApp.peekNextStartedActivity() != null);
        System.out.println("downloaded, the installer is started: " + shadowApp.getNextStartedActivity());
        host.webAd.hide();
        // hide comes before destroy, and the recorded callbacks show what the pair produced. The
        // click report is awaited afterwards, because it may arrive later.
        host.webAd.destroy();
        System.out.println("hide() and destroy() -> callbacks " + callbacks);
        StandIn.await("/nativead/report/click", 1);
        printReceived();

        step("web ad, embedded mode: init(activity, frame, ...) shows the page inside the host's frame");
        callbacks.clear();
        HostActivity embedding = Robolectric.buildActivity(HostActivity.class).setup().get();
        embedding.showWebAd("example-web-slot", true, recorder(callbacks));
        StandIn.until(() -> callbacks.contains("onReceiveAd"));
        // Content's first child is root. Root's last child is the frame showWebAd appended, and
        // the frame's first child is the view the Ad inserted.
        ViewGroup root = (ViewGroup) ((ViewGroup) embedding.findViewById(android.R.id.content)).getChildAt(0);
        View inserted = ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        System.out.println("callbacks: " + callbacks + "; the host's frame holds " + inserted.getClass().getSimpleName()
                + ", which shows " + shadowOf((WebView) inserted).getLastLoadedUrl());

        step("web ad, a slot whose answer is not an SDK ad");
        callbacks.clear();
        // This ad stays unreferenced. The step waits for the first callback of any kind and prints
        // the list.
        Robolectric.buildActivity(HostActivity.class).setup().get().showWebAd("example-other-slot", false, recorder(callbacks));
        StandIn.until(() -> !callbacks.isEmpty());
        System.out.println("callbacks: " + callbacks);
        printReceived();

        landingPageAndDownloads(app);
        otherScreens(app);
        floatingAndWindowAds(app);
        imageAdsAndRewardVideo(app);
        feedAds(app);
    }

    /** The host's AdCallBack: it notes each callback by name. */
    private static AdCallBack recorder(List<String> callbacks) {
        // Each AdCallBack method call adds its name and returns null. Arguments are not kept.
        return (AdCallBack) Proxy.newProxyInstance(AdCallBack.class.getClassLoader(), new Class<?>[]{AdCallBack.class},
                (proxy, method, args) -> { callbacks.add(method.getName()); return null; });
    }

    private static View topPopup(HostActivity host) {
        // Dialogs and popups of the activity are added to the decor view, so the newest one is its
        // last child.
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    /**
     * Generic, so callers get WebView or AdWebView without a cast. The id comes from the nativead
     * R class, not the view one.
     */
    private static <T extends View> T pageOf(View layer) {
        return layer.findViewById(com.selbevia.midunovel.nativead.R.id.ad_webView);
    }

    /** What the bridge script hands the SDK when the page calls WebViewJavascriptBridge.callHandler(name, data). */
    private static void bridgeCall(AdWebView page, String name, String data) {
        String queue = "[{\"handlerName\":\"" + name + "\",\"data\":" + data + "}]";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "yy://return/_fetchQueue/" + Uri.encode(queue));
    }

    private void landingPageAndDownloads(HostApp app) throws Exception {
        step("landing page: the host opens an ad's page; the page's TAHandler downloads, installs and opens its app");
        // The observer listens under example_ad, the same key given to openLandingPage, and prints
        // each event the page's actions raise. Non-string values print their class name.
        FoxListenerManager.getInstance().registrationObserver("example_ad", (event, value) ->
                System.out.println("the ad is told: " + event + " " + (value instanceof String ? value : value.getClass().getSimpleName())));
        FoxBaseSPUtils.getInstance().setString("example_ad", "300"); // the slot id, as the ad stores it on a click
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.openLandingPage("example_ad", StandIn.get().url() + "/landing?orderId=1001");
        // openLandingPage only starts an intent, so the FoxActivity is built here from the next
        // started intent.
        FoxActivity landing = Robolectric.buildActivity(FoxActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView web = ((FoxBrowserLayout) landing.findViewById(R.id.tm_common_web_browser_layout)).getWebView();
        System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl() + ", title bar "
                + (landing.findViewById(R.id.browser_controller_title).isShown() ? "shown" : "hidden") + ", close button "
                + (landing.findViewById(R.id.browser_controller_close).isShown() ? "shown" : "hidden"));
        // The page's TAHandler interface is taken from the shadow and called directly, as the
        // page's script would call it.
        FoxBrowserLayout.TAHandler page = (FoxBrowserLayout.TAHandler) shadowOf(web).getJavascriptInterface("TAHandler");
        System.out.println("-- the page calls getAppInfo('1001') and dealH5Download(its APK)");
        page.getAppInfo("1001");
        // getAppInfo leads to a getSdkMsg request. settle lets its answer land before the download
        // starts.
        StandIn.await("/advert/sdk/getSdkMsg", 1);
        StandIn.settle();
        page.dealH5Download(StandIn.get().url() + "/activity/redirect?orderId=1001");
        // printPageUntil runs the main looper and prints each javascript: URL the page gets, until
        // the downloadCompleted call with '2' arrives.
        printPageUntil(web, "javascript:TAHandler.downloadCompleted('2');");
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        System.out.println("-- the user installs the app and comes back");
        // install marks the package as installed. After that the page is expected to get
        // downloadCompleted with '3'.
        StandIn.install("com.example.game");
        printPageUntil(web, "javascript:TAHandler.downloadCompleted('3');");
        page.toOpenApp();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        StandIn.await("/api/v1/activity/sdkBuryPoint", 2);
        System.out.println("-- the page calls reward(...) and close()");
        page.reward("{\"coins\":5}");
        page.close();
        StandIn.idle();
        System.out.println("landing page finishing: " + landing.isFinishing());
        // Five sdkTestTool reports are awaited before printing, because they arrive
        // asynchronously.
        StandIn.await("/reportTestLog/sdkTestTool", 5);
        printReceived();

        step("download ad: its landing page's download link opens FoxDownloadDialog: download, install, open");
        host.openLandingPage("example_ad", StandIn.get().url() + "/landing?orderId=1002");
        // The controller is kept so that pause().resume() can later play the user coming back from
        // the installer.
        ActivityController<FoxActivity> controller = Robolectric.buildActivity(FoxActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        FoxActivity activity = controller.get();
        web = ((FoxBrowserLayout) activity.findViewById(R.id.tm_common_web_browser_layout)).getWebView();
        String apk = StandIn.get().url() + "/activity/redirect?orderId=1002";
        System.out.println("-- the user taps the page's download link");
        // The tap on the download link is played in two halves. First shouldOverrideUrlLoading
        // gets the link. Then, once the getSdkMsg answer has settled, onDownloadStart gets the APK
        // MIME type, which the step expects to open FoxDownloadDialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, apk);
        StandIn.await("/advert/sdk/getSdkMsg", 1);
        StandIn.settle();
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // watch prints the dialog state plus notification 1's progress each time they change, and
        // stops once the dialog's button shows the label literal checked here.
        StandIn.watch(() -> dialogState(activity) + progress(shadowOf(notifications).getNotification(1)),
                state -> System.out.println("dialog: " + state), () -> dialogState(activity).contains("立即安装"));
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Notifications without a contentIntent give no tap. Only those whose tap targets
            // video.FoxRouteActivity are played.
            Intent tap = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
            if (tap != null && com.selbevia.midunovel.view.video.FoxRouteActivity.class.getName().equals(tap.getComponent().getClassName())) {
                System.out.println("-- the user taps the download notification: video.FoxRouteActivity with " + tap.getExtras());
                Robolectric.buildActivity(com.selbevia.midunovel.view.video.FoxRouteActivity.class, tap).setup();
                System.out.println("started: " + shadowOf(app).getNextStartedActivity());
            }
        }
        System.out.println("-- the user installs the app and comes back");
        StandIn.install("com.example.reader");
        // pause and resume play the user returning after the install, and the dialog state is read
        // afterwards.
        controller.pause().resume();
        System.out.println("dialog: " + dialogState(activity));
        android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FoxDownloadDialog");
        // The download bar is tapped again now that the app is installed, and the started intent
        // is printed. Then the dialog's close button is tapped.
        dialog.getView().findViewById(R.id.tvAppDownloadBar).performClick();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        dialog.getView().findViewById(R.id.reDownloadClose).performClick();
        StandIn.idle();
        System.out.println("dialog after its close button: " + (activity.getSupportFragmentManager().findFragmentByTag("FoxDownloadDialog") == null ? "gone" : "shown"));
        StandIn.await("/reportTestLog/sdkTestTool", 4);
        printReceived();
    }

    private void otherScreens(HostApp app) throws Exception {
        step("video dialog (FoxVideoDialog): HostActivity.showVideoDialog shows an H5 page; the page downloads, installs and opens its app");
        // The controller is kept so pause().resume() can play the return from the installer.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity host = controller.get();
        host.showVideoDialog(StandIn.get().url() + "/screens/page?screen=video", message -> System.out.println("the host is told: " + message));
        StandIn.idle();
        FoxVideoDialog video = (FoxVideoDialog) host.getSupportFragmentManager().findFragmentByTag("FoxVideoDialog");
        WebView web = video.getView().findViewById(R.id.webView);
        // The dialog counts as full screen when its window height is MATCH_PARENT.
        System.out.println("the dialog shows " + shadowOf(web).getLastLoadedUrl() + (video.getDialog().getWindow().getAttributes().height
                == ViewGroup.LayoutParams.MATCH_PARENT ? " full screen" : ""));
        FoxVideoDialog.TAHandler videoPage = (FoxVideoDialog.TAHandler) shadowOf(web).getJavascriptInterface("TAHandler");
        String download = "{\"url\":\"" + StandIn.get().url() + "/screens/app.apk?screen=video\",\"packageName\":\"com.example.video\",\"applicationName\":\"Example Video\"}";
        System.out.println("-- the page calls TAHandler.download(" + download + ")");
        videoPage.download(download);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stops once the page was last told javascript:downloadSuccess(), printing every URL the
        // page got on the way.
        StandIn.watch(() -> shadowOf(web).getLastLoadedUrl() + progress(shadowOf(notifications).getNotification(1)),
                state -> System.out.println("page told: " + state), () -> "javascript:downloadSuccess()".equals(shadowOf(web).getLastLoadedUrl()));
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        System.out.println("-- the user installs the app and comes back");
        StandIn.install("com.example.video");
        controller.pause().resume();
        System.out.println("page told: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("-- the page calls download(...) again");
        // A second download call for the package that is now installed. Its started intent and
        // notification 0's text are printed.
        videoPage.download(download);
        StandIn.idle();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity() + "; notification: "
                + shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        System.out.println("-- the page calls toLandingPage(its details page)");
        videoPage.toLandingPage(StandIn.get().url() + "/screens/page?screen=land");
        StandIn.idle();
        // The intent that toLandingPage started is kept to build LandActivity from.
        Intent landing = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + landing);

        step("landing activity (LandActivity): the page with its progress bar and title; Back walks the history, then closes");
        LandActivity land = Robolectric.buildActivity(LandActivity.class, landing).setup().get();
        ViewGroup frame = land.findViewById(R.id.fragmentLayout);
        // In fragmentLayout the WebView is the first child and the progress bar the second.
        WebView landWeb = (WebView) frame.getChildAt(0);
        View bar = frame.getChildAt(1);
        System.out.println("shows " + shadowOf(landWeb).getLastLoadedUrl());
        // Progress is fed by hand through the chrome client: 60 while loading, then 100 and
        // onPageFinished, with the bar checked after each stage.
        shadowOf(landWeb).getWebChromeClient().onProgressChanged(landWeb, 60);
        System.out.println("loading at 60 %: progress bar " + (bar.isShown() ? "shown, above the page" : "hidden"));
        shadowOf(landWeb).getWebChromeClient().onProgressChanged(landWeb, 100);
        shadowOf(landWeb).getWebViewClient().onPageFinished(landWeb, shadowOf(landWeb).getLastLoadedUrl());
        System.out.println("loaded: progress bar " + (bar.isShown() ? "shown" : "hidden") + ", title \""
                + ((TextView) land.findViewById(R.id.browser_controller_title)).getText() + "\" (Robolectric's page title is its URL)");
        String next = StandIn.get().url() + "/screens/page?screen=land&step=2";
        // A false from shouldOverrideUrlLoading means the WebView loads the link itself. The !
        // prints that case as true.
        System.out.println("-- the user taps the page's link to " + next + ": the WebView loads it itself: "
                + !shadowOf(landWeb).getWebViewClient().shouldOverrideUrlLoading(landWeb, next));
        // Two history entries are pushed so the WebView can go back. The back button then goes
        // back in the page instead of finishing, which getGoBackInvocations counts.
        shadowOf(landWeb).pushEntryToHistory(shadowOf(landWeb).getLastLoadedUrl());
        shadowOf(landWeb).pushEntryToHistory(next);
        land.findViewById(R.id.browser_controller_back).performClick();
        System.out.println("Back -> the page goes back (" + shadowOf(landWeb).getGoBackInvocations() + "), finishing: " + land.isFinishing());
        System.out.println("-- the user taps the page's link weixin://: handled by the SDK: "
                + shadowOf(landWeb).getWebViewClient().shouldOverrideUrlLoading(landWeb, "weixin://"));
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        // This Back goes through onKeyDown, and with the history walked the activity is expected
        // to finish.
        land.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("Back -> finishing: " + land.isFinishing());
        System.out.println("-- in the video dialog the page calls closeWebView('watched')");
        videoPage.closeWebView("watched");
        StandIn.idle();
        System.out.println("video dialog: " + (host.getSupportFragmentManager().findFragmentByTag("FoxVideoDialog") == null ? "gone" : "shown"));
        printReceived();

        step("WeChat follow panel (FoxJFView) and dialog (FoxJFDialog), with the package info the stand-in gives");
        FoxPackageBaen info;
        try (InputStream in = new URL(StandIn.get().url() + "/screens/wechat").openStream()) {
            // The package info is fetched from the service over HTTP and parsed with the SDK's
            // FoxGsonUtil. The \A delimiter makes Scanner read the whole stream as one token.
            info = FoxGsonUtil.GsonToBean(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), FoxPackageBaen.class);
        }
        String pageUrl = StandIn.get().url() + "/landing?orderId=1001";
        FoxJFView panel = host.showWeChatPanel(info, "801", pageUrl, pageUrl + "&promote=1", "1001");
        System.out.println("panel: " + (panel.isShown() ? "shown" : "hidden") + ", WeChat id \"" + ((TextView) panel.findViewById(R.id.tv_jf_skip)).getText()
                + "\", follow button " + (panel.findViewById(R.id.btn_jf_to_wechat).isShown() ? "shown" : "hidden")
                + ", chat " + (panel.findViewById(R.id.ll_jf_container).isShown() ? "open" : "closed"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances the main looper clock by the seconds getWechatAutoShowPopup gives, so the
        // chat's timed open has run.
        looper.idleFor(Duration.ofSeconds(info.getWechatAutoShowPopup()));
        ListView chat = panel.findViewById(R.id.lv_jf_message_container);
        System.out.println("after " + info.getWechatAutoShowPopup() + " s the chat opens by itself: " + panel.findViewById(R.id.ll_jf_container).isShown()
                + ", rows: " + chat.getAdapter().getCount());
        ((TextView) panel.findViewById(R.id.et_jf_message)).setText("你好");
        panel.findViewById(R.id.btn_jf_send).performClick();
        System.out.println("the user sends 你好 -> rows: " + chat.getAdapter().getCount() + ", the reply: "
                + ((ChatMsgEntity) chat.getAdapter().getItem(3)).getText());
        System.out.println("-- the user taps the follow button (WeChat is not installed)");
        panel.findViewById(R.id.btn_jf_to_wechat).performClick();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The clock is advanced 1 s, then 2 s more, and the toast and clipboard are read at each
        // point, so the timed follow-up steps show in order.
        looper.idleFor(Duration.ofSeconds(1));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("1 s later: clipboard \"" + clipboard.getPrimaryClip().getItemAt(0).getText() + "\", toast: " + ShadowToast.getTextOfLatestToast());
        looper.idleFor(Duration.ofSeconds(2));
        System.out.println("3 s later: toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("-- WeChat installed, the host shows the follow dialog and the user taps it");
        // Marks the WeChat package as installed before showing the dialog.
        StandIn.install("com.tencent.mm");
        host.showWeChatDialog(info, "801", pageUrl, pageUrl + "&promote=1", "1001");
        StandIn.idle();
        android.support.v4.app.Fragment jf = host.getSupportFragmentManager().findFragmentByTag("FoxJFDialog");
        jf.getView().findViewById(R.id.ll_jf_container).performClick();
        // One more second lets the delayed start happen before the next started intent is read.
        looper.idleFor(Duration.ofSeconds(1));
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        jf.getView().findViewById(R.id.btn_jf_close).performClick();
        StandIn.idle();
        System.out.println("dialog after its close button: " + (host.getSupportFragmentManager().findFragmentByTag("FoxJFDialog") == null ? "gone" : "shown"));
        panel.destroy();
        // Seven sdkBuryPoint requests are awaited from this step's panel and dialog.
        StandIn.await("/api/v1/activity/sdkBuryPoint", 7);
        printReceived();

        step("web dialogs (FoxWebViewDialog, WebDialogFragment): the page, its download, close");
        host.showWebDialog(StandIn.get().url() + "/screens/page?screen=web", 0, result -> System.out.println("the host is told: " + result));
        host.showWebDialogFragment(StandIn.get().url() + "/screens/page?screen=fragment", "host-mark", url -> System.out.println("the host is told: " + url));
        StandIn.idle();
        // Each row gives the fragment tag, the screen value for the query, and the package the
        // page downloads. Both dialogs go through the same checks.
        for (String[] each : new String[][]{{"FoxWebViewDialog", "web", "com.example.news"}, {"WebDialogFragment", "fragment", "com.example.music"}}) {
            android.support.v4.app.Fragment dialog = host.getSupportFragmentManager().findFragmentByTag(each[0]);
            WebView page = dialog.getView().findViewById(R.id.webView);
            System.out.println(each[0] + " shows " + shadowOf(page).getLastLoadedUrl() + ", title bar "
                    + (dialog.getView().findViewById(R.id.top).isShown() ? "shown" : "hidden") + ", user agent ends \""
                    + page.getSettings().getUserAgentString().replaceAll(".*;", ";") + "\"");
            Object bridge = shadowOf(page).getJavascriptInterface("TAHandler");
            String json = "{\"url\":\"" + StandIn.get().url() + "/screens/app.apk?screen=" + each[1] + "\",\"packageName\":\"" + each[2]
                    + "\",\"needDownloadProgress\":true}";
            System.out.println("-- the page calls TAHandler.download(" + json + ")");
            // The two dialogs register different bridge classes under TAHandler, so download is
            // called by reflection on whichever object is there.
            bridge.getClass().getMethod("download", String.class).invoke(bridge, json);
            printPageUntil(page, "javascript:installApp()");
            System.out.println("started: " + shadowOf(app).getNextStartedActivity());
            System.out.println("-- the user installs the app");
            StandIn.install(each[2]);
            // The PACKAGE_ADDED broadcast with a package: URI is sent by hand, as the system would
            // send it after an install.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + each[2])));
            StandIn.idle();
            System.out.println("page told: " + shadowOf(page).getLastLoadedUrl());
        }
        host.getSupportFragmentManager().findFragmentByTag("FoxWebViewDialog").getView().findViewById(R.id.browser_controller_close).performClick();
        WebDialogFragment.JsBridge fragmentPage = (WebDialogFragment.JsBridge) shadowOf((WebView) host.getSupportFragmentManager()
                .findFragmentByTag("WebDialogFragment").getView().findViewById(R.id.webView)).getJavascriptInterface("TAHandler");
        System.out.println("-- FoxWebViewDialog's close button; WebDialogFragment's page calls close()");
        fragmentPage.close();
        StandIn.idle();
        // Counts the fragments still attached once both close actions have run.
        System.out.println("dialogs left: " + host.getSupportFragmentManager().getFragments().size());
        printReceived();
    }

    private void floatingAndWindowAds(HostApp app) throws Exception {
        step("floating web ad: HostActivity.showFloatingAd: FoxFloatingWebHolderImpl, setFloatingHost(activity), loadFloatingWebAd(701, ...)");
        List<String> callbacks = new ArrayList<>();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.showFloatingAd(StandIn.get().url() + "/floating/entrance", 701, listener(FoxFloatingWebHolder.FloatingWebAdLoadListener.class, callbacks));
        ViewGroup content = host.findViewById(android.R.id.content);
        // The floating WebView is the content's second child, after root.
        WebView web = (WebView) content.getChildAt(1);
        System.out.println("callbacks: " + callbacks + "; over the host's content: " + web.getClass().getSimpleName()
                + ", which loads " + shadowOf(web).getLastLoadedUrl());
        System.out.println("(the example fetches that page from the stand-in, as the WebView would, and plays its script's TAHandler calls)");
        // PageScript fetches the page the WebView loads and plays its script's TAHandler calls.
        // run("show") plays the on-load call and returns what it did.
        PageScript page = new PageScript(web);
        System.out.println("page on load: " + page.run("show"));
        StandIn.await("/floating/activity-url", 1);
        StandIn.settle();
        System.out.println("on the host's content: " + views(content));
        // Taps the content at x 80, y 65 in content coordinates, the entrance's place in the
        // layout views printed just before.
        Touch.tap(content, 80, 65);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("tap on the entrance -> started " + started.getComponent().getShortClassName() + " with "
                + started.getStringExtra(FoxActivity.BUNDLE_KEY_URL) + ", from " + started.getIntExtra(FoxActivity.BUNDLE_KEY_FROM, -1));
        FoxActivity landing = Robolectric.buildActivity(FoxActivity.class, started).setup().get();
        // Sends code 3 with the reward JSON. The landing page WebView's last loaded URL shows what
        // reached the page.
        host.floatingAd.sendMessage(3, "{\"coins\":5}");
        System.out.println("floatingAd.sendMessage(3, ...) -> the landing page is told "
                + shadowOf(((FoxBrowserLayout) landing.findViewById(R.id.tm_common_web_browser_layout)).getWebView()).getLastLoadedUrl());
        Touch.tap(content, 80, 65);
        System.out.println("second tap -> started again: " + (shadowOf(app).getNextStartedActivity() != null));
        // Taps at x 93, y 56, the close area. page.answer() shows what the page did after being
        // called.
        Touch.tap(content, 93, 56);
        System.out.println("tap on the close area -> on the host's content: " + views(content) + "; the page is called "
                + shadowOf(web).getLastLoadedUrl() + " and calls " + page.answer());
        StandIn.await("/floating/report/click", 1);
        printReceived();

        step("floating web ad, activityMark 2 (slot 702): the activity page opens in a popup, PopupActivityDialog; Back closes it");
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Same flow with slot 702. Here the tap is expected to put a PopupActivityDialog on top
        // instead of starting an activity.
        host.showFloatingAd(StandIn.get().url() + "/floating/entrance", 702, listener(FoxFloatingWebHolder.FloatingWebAdLoadListener.class, callbacks));
        content = host.findViewById(android.R.id.content);
        new PageScript((WebView) content.getChildAt(1)).run("show");
        StandIn.await("/floating/activity-url", 1);
        StandIn.settle();
        Touch.tap(content, 80, 65);
        View popup = topPopup(host);
        AdWebView popupPage = ((PopupActivityDialog) popup).getWebView();
        System.out.println("tap on the entrance -> " + popup.getClass().getSimpleName() + " shows " + shadowOf(popupPage).getLastLoadedUrl());
        // Back goes through HostActivity.onBackPressed. The prints show whether the popup took it
        // or the host began finishing.
        host.onBackPressed();
        System.out.println("Back -> popup shown: " + ((PopupActivityDialog) popup).isShow() + ", its page destroyed: "
                + shadowOf(popupPage).wasDestroyCalled() + ", host finishing: " + host.isFinishing());
        StandIn.await("/floating/report/click", 1);
        printReceived();

        step("floating web ad without its entrance URL, and without a host Activity");
        callbacks.clear();
        // showFloatingAd writes the given entrance URL into the preference, so the preference is
        // restored right after. That way the holder with no host, which never gets setConfigInfo
        // or setFloatingHost, loads with the page set.
        host.showFloatingAd("", 701, listener(FoxFloatingWebHolder.FloatingWebAdLoadListener.class, callbacks));
        FoxBaseSPUtils.getInstance().setString("floating_web_ad_url", StandIn.get().url() + "/floating/entrance");
        FoxFloatingWebHolderImpl noHost = new FoxFloatingWebHolderImpl();
        noHost.loadFloatingWebAd(701, "", "", "", "", "", listener(FoxFloatingWebHolder.FloatingWebAdLoadListener.class, callbacks));
        System.out.println("callbacks: " + callbacks);

        step("interactive window: HostActivity.showWindowAd: new FoxMutualWindowTm(activity, false), setAdListener, loadAd(711, userId)");
        callbacks.clear();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.showWindowAd(711, listener(FoxNsTmListener.class, callbacks));
        // Waits for the window's first callback before reading the content's views.
        StandIn.until(() -> !callbacks.isEmpty());
        content = host.findViewById(android.R.id.content);
        web = (WebView) content.getChildAt(1);
        System.out.println("callbacks: " + callbacks + "; over the host's content: " + web.getClass().getSimpleName()
                + ", which loads " + shadowOf(web).getLastLoadedUrl());
        // Exposure of the window is reported by the host itself, after load.
        host.windowAd.adExposed();
        System.out.println("the host reports the window's exposure: windowAd.adExposed()");
        page = new PageScript(web);
        System.out.println("page on load: " + page.run("show"));
        StandIn.idle();
        System.out.println("on the host's content: " + views(content));
        // Tap on the window's hot area. The page's answer then starts an activity, whose URL and
        // origin extra are printed.
        Touch.tap(content, 75, 80);
        System.out.println("tap on the hot area -> the page is called " + shadowOf(web).getLastLoadedUrl() + " and calls " + page.answer());
        StandIn.idle();
        started = shadowOf(app).getNextStartedActivity();
        System.out.println("-> started " + started.getComponent().getShortClassName() + " with "
                + started.getStringExtra(FoxActivity.BUNDLE_KEY_URL) + ", from " + started.getIntExtra(FoxActivity.BUNDLE_KEY_FROM, -1));
        // After destroy, views shows what is left over the host's content.
        host.windowAd.destroy();
        System.out.println("destroy() -> on the host's content: " + views(content));
        StandIn.await("/window/report/click", 1);
        printReceived();

        step("bottom drawer (SmartDragLayout, the popup kit's): HostActivity.showDrawer; the user drags it up, then flings it down");
        callbacks.clear();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.showDrawer(listener(SmartDragLayout.OnCloseListener.class, callbacks));
        StandIn.idle();
        // The first drag goes up and the second comes back down. getScrollY after each shows how
        // far the drawer stays open, and callbacks shows whether it reported closing.
        Touch.drag(host.drawer, 100, 400, -100, 10, 16);
        System.out.println("dragged up -> callbacks " + callbacks + ", the drawer is up by " + host.drawer.getScrollY() + " px");
        Touch.drag(host.drawer, 100, 300, 40, 4, 4);
        System.out.println("flung down -> callbacks " + callbacks + ", the drawer is up by " + host.drawer.getScrollY() + " px");
    }

    /** A listener of the host: it notes each callback with its arguments. */
    private static <T> T listener(Class<T> type, List<String> callbacks) {
        // Each call adds the method name with its arguments as Arrays.toString gives them. Calls
        // without arguments add the bare name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                { callbacks.add(method.getName() + (args == null ? "" : Arrays.toString(args))); return null; }));
    }

    /** The views on the host's content after its own: their kind and place. */
    private static String views(ViewGroup content) {
        List<String> views = new ArrayList<>();
        // Starts at 1 to skip root, the content's own child. Views not yet laid out have width 0
        // and print only their kind.
        for (int i = 1; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            views.add(view.getClass().getSimpleName() + (view.getWidth() == 0 ? "" : " at " + view.getLeft() + "," + view.getTop()
                    + " " + view.getWidth() + "x" + view.getHeight()));
        }
        return views.toString();
    }

    private void imageAdsAndRewardVideo(HostApp app) throws Exception {
        step("splash (FoxShView): HostActivity.showSplash(501): the image with its countdown; a click opens the landing page, and its close the next screen");
        List<String> callbacks = new ArrayList<>();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // This overload of recorder keeps the first argument as well, so reasons and codes show in
        // callbacks.
        FoxShView splash = host.showSplash(501, recorder(FoxShListener.class, callbacks));
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        TextView skip = splash.findViewById(R.id.time_button);
        System.out.println("callbacks " + callbacks + "; splash " + (splash.isShown() ? "shown" : "hidden") + ", skip button: " + skip.getText());
        // One second on the main looper should move the countdown text on the skip button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("1 s later, skip button: " + skip.getText());
        splash.findViewById(R.id.image_content).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("-- the user taps the ad: callbacks " + callbacks + "; splash finishing: " + host.isFinishing()
                + "; started " + started.getComponent().getShortClassName() + " " + started.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        FoxActivity landing = Robolectric.buildActivity(FoxActivity.class, started).setup().get();
        // Leaving the landing page with Back is expected to start the splash's target class,
        // HostActivity.
        landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("-- the user leaves the landing page: callbacks " + callbacks + "; started "
                + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        callbacks.clear();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        splash = host.showSplash(501, recorder(FoxShListener.class, callbacks));
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        // Five one-second idles run the countdown out, matching setCountTtime(5).
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("-- a splash left alone for 5 s: callbacks " + callbacks + "; started "
                + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        callbacks.clear();
        Robolectric.buildActivity(HostActivity.class).setup().get().showSplash(599, recorder(FoxShListener.class, callbacks));
        // Slot 599 has no ad, yet the splash is still expected to start the next screen. until
        // polls for that start without taking the intent.
        StandIn.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        System.out.println("-- a splash of a slot without an ad (599): callbacks " + callbacks + "; started "
                + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        StandIn.await("/imagead/report/click", 1);
        printReceived();

        step("banner (FoxStreamerView): HostActivity.showBanner(502): the image at LANDER_TMBr's ratio, a click opens the landing page");
        callbacks.clear();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        FoxStreamerView banner = host.showBanner(502, recorder(FoxListener.class, callbacks));
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        System.out.println("callbacks " + callbacks + "; banner " + (banner.isShown() ? "shown" : "hidden") + ", "
                + banner.getLayoutParams().width + " x " + banner.getLayoutParams().height + " px");
        banner.getChildAt(0).performClick();
        // Two taps in a row. callbacks and the started URL show how many clicks and starts they
        // gave.
        banner.getChildAt(0).performClick();
        System.out.println("-- two taps: callbacks " + callbacks + "; started " + shadowOf(app).getNextStartedActivity().getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        StandIn.await("/imagead/report/click", 1);
        callbacks.clear();
        // A second banner goes on the same host at index 1, above the first.
        host.showBanner(599, recorder(FoxListener.class, callbacks));
        StandIn.until(() -> !callbacks.isEmpty());
        System.out.println("-- a banner of a slot without an ad (599): callbacks " + callbacks);
        printReceived();

        step("interstitial (FoxTbScreen): HostActivity.showInterstitial(503): the dialog shows once its GIF has loaded");
        callbacks.clear();
        host.showInterstitial(503, recorder(FoxListener.class, callbacks));
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        // The interstitial shows a plain Dialog, so ShadowDialog's latest dialog is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("callbacks " + callbacks + "; dialog " + (dialog.isShowing() ? "shown" : "hidden") + ", GIF "
                + (dialog.findViewById(R.id.image_gif).isShown() ? "shown" : "hidden"));
        dialog.findViewById(R.id.close_button).performClick();
        System.out.println("-- close: callbacks " + callbacks + "; dialog " + (dialog.isShowing() ? "shown" : "hidden"));
        callbacks.clear();
        host.showInterstitial(503, recorder(FoxListener.class, callbacks));
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        ShadowDialog.getLatestDialog().findViewById(R.id.image_gif).performClick();
        System.out.println("-- another one, tapped: callbacks " + callbacks + "; dialog " + (ShadowDialog.getLatestDialog().isShowing() ? "shown" : "hidden")
                + "; started " + shadowOf(app).getNextStartedActivity().getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        callbacks.clear();
        host.showInterstitial(599, recorder(FoxListener.class, callbacks));
        StandIn.until(() -> !callbacks.isEmpty());
        System.out.println("-- an interstitial of a slot without an ad (599): callbacks " + callbacks);
        StandIn.await("/imagead/report/click", 1);
        printReceived();

        step("reward video (FoxVideoView): HostActivity.loadRewardVideo(\"505\"), then playRewardVideo(): the engine's page in the browser without its bar");
        callbacks.clear();
        host.loadRewardVideo("505", recorder(FoxVideoListener.class, callbacks));
        // Waits for the load's success before playing, because playRewardVideo does nothing unless
        // checkLocalData holds.
        StandIn.until(() -> callbacks.contains("onFoxAdSuccessed"));
        host.playRewardVideo();
        started = shadowOf(app).getNextStartedActivity();
        FoxActivity video = Robolectric.buildActivity(FoxActivity.class, started).setup().get();
        System.out.println("callbacks " + callbacks + "; the browser shows " + started.getStringExtra(FoxActivity.BUNDLE_KEY_URL)
                + ", title bar " + (video.findViewById(R.id.browser_controller_title).isShown() ? "shown" : "hidden"));
        FoxBrowserLayout.TAHandler page = (FoxBrowserLayout.TAHandler) shadowOf(((FoxBrowserLayout) video.findViewById(
                R.id.tm_common_web_browser_layout)).getWebView()).getJavascriptInterface("TAHandler");
        page.reward("{\"userId\":\"host-user-1\",\"coins\":10}");
        page.close();
        StandIn.idle();
        System.out.println("-- the page gives its reward and closes: callbacks " + callbacks);
        callbacks.clear();
        host.loadRewardVideo("599", recorder(FoxVideoListener.class, callbacks));
        // For the empty slot, waits for at least two callbacks before printing them.
        StandIn.until(() -> callbacks.size() > 1);
        System.out.println("-- a video slot without an ad (599): callbacks " + callbacks);
        printReceived();

        step("widgets: FoxCircleImageView (wall_shape 1) draws its image round; FoxDownloadProgressBar draws its progress");
        host.showWidgets(Robolectric.buildAttributeSet().addAttribute(R.attr.wall_shape, "1").build(), StandIn.get().url() + "/imagead/504.png", 40);
        // showWidgets adds the image, then the bar, so the image is root's next-to-last child and
        // the bar its last.
        FoxCircleImageView round = (FoxCircleImageView) host.root.getChildAt(host.root.getChildCount() - 2);
        // Polls until the image URL has loaded into the view's drawable.
        StandIn.until(() -> round.getDrawable() != null);
        Bitmap image = ((BitmapDrawable) round.getDrawable()).getBitmap();
        for (View widget : new View[]{round, host.root.getChildAt(host.root.getChildCount() - 1)}) {
            // Each widget is measured and laid out at exactly its LayoutParams size, the 96 x 96
            // and 400 x 80 px showWidgets gave, so it has a size to draw at.
            widget.measure(View.MeasureSpec.makeMeasureSpec(widget.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(widget.getLayoutParams().height, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
            List<String> drawn = new ArrayList<>();
            // Robolectric draws no pixels: this canvas notes what the widget draws.
            widget.draw(new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    // Identity with the loaded bitmap tells the image as loaded apart from a copy
                    // made from it.
                    drawn.add(bitmap == image ? "its image as loaded" : "a " + bitmap.getWidth() + " x " + bitmap.getHeight() + " bitmap of its image cut round");
                }

                @Override
                public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                    // A shader on the paint marks the progress fill; a paint with none marks the
                    // border.
                    drawn.add(paint.getShader() == null ? "its rounded border" : "its fill up to the progress");
                }

                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.add("the text " + text);
                }
            });
            System.out.println(widget.getClass().getSimpleName() + " draws " + drawn);
        }
    }

    /** A host's listener of the given kind: it notes each callback by name. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> kind, List<String> callbacks) {
        // Keeps the first argument in parentheses after the name. Proxy passes null args for calls
        // that take none.
        return (T) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[]{kind}, (proxy, method, args) ->
                { callbacks.add(method.getName() + (args == null ? "" : "(" + args[0] + ")")); return null; });
    }

    private void feedAds(HostApp app) {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ShadowApplication shadowApp = shadowOf(app);
        // Clears what the service received, so the feed steps print only their own requests.
        StandIn.get().clear();

        step("wall ad (FoxWallView) of the host's layout (layout_width 120dp, layout_height 80dp, plush_width 60): loadAd(401, userId)");
        Callbacks wallEvents = printing("wall ad");
        // The attributes play the host layout's declaration: 120dp by 80dp, and plush_width 60.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "120dp")
                .addAttribute(android.R.attr.layout_height, "80dp").addAttribute(R.attr.plush_width, "60").build();
        FoxWallView wall = host.showWallAd(attrs, 401, wallEvents.as(FoxListener.class));
        // Callbacks.await blocks until the named callback arrives.
        wallEvents.await("onAdExposure");
        System.out.println("shown: image " + wall.findViewById(R.id.iv_dobber).isShown() + ", plush " + wall.findViewById(R.id.iv_plush).isShown()
                + ", close " + wall.findViewById(R.id.iv_close).isShown() + ", size " + wall.getLayoutParams().width + "x" + wall.getLayoutParams().height + " px");
        wall.findViewById(R.id.iv_dobber).performClick();
        // Two taps. startedUrl drains the started intents and reports only the last URL.
        wall.findViewById(R.id.iv_dobber).performClick();
        System.out.println("tapped twice -> landing page " + startedUrl(shadowApp));
        wall.findViewById(R.id.iv_close).performClick();
        System.out.println("close tapped -> shown " + wall.isShown());
        StandIn.await("/feed/report/click", 1);
        printReceived();

        step("wall ad made in code: new FoxWallView(activity, 0), loadAd(402): a GIF; loadAd(403): a carousel; loadAd(0): no slot");
        wallEvents = printing("wall ad");
        wall = host.showWallAd(null, 402, wallEvents.as(FoxListener.class));
        wallEvents.await("onAdExposure");
        System.out.println("shown: GIF " + wall.findViewById(R.id.gif_dobber).isShown() + ", close " + wall.findViewById(R.id.iv_close).isShown());
        wallEvents = printing("carousel");
        wall = host.showWallAd(null, 403, wallEvents.as(FoxListener.class));
        wallEvents.await("onAdExposure");
        FoxCycleViewPager pager = wall.findViewById(R.id.fox_cycle_vp);
        // Two seconds on the main looper let the carousel advance before its current item is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("shown: carousel of " + pager.getAdapter().getCount() + " images, on image " + pager.getCurrentItem() + " after 2 s");
        // Slot 0 gets its own printing listener, whose callbacks show what happens without a slot.
        host.showWallAd(null, 0, printing("wall ad without slot").as(FoxListener.class));
        StandIn.await("/feed/report/exposure", 2);
        printReceived();

        step("custom ad (FoxCustomerTm.loadAd(404, userId)): the host draws the ad's JSON, reports it seen, opens it on a tap; loadAd(413): no SDK ad");
        Callbacks customEvents = printing("custom ad");
        FoxCustomerTm custom = host.loadCustomAd(404, customEvents.as(FoxNsTmListener.class));
        // await returns the callback's value, here the ad JSON that drawCustomAd parses.
        String json = customEvents.await("onReceiveAd");
        TextView item = host.drawCustomAd(custom, json);
        System.out.println("drawn: \"" + item.getText() + "\"");
        item.performClick();
        item.performClick();
        System.out.println("tapped twice -> landing page " + startedUrl(shadowApp));
        customEvents = printing("custom ad");
        host.loadCustomAd(413, customEvents.as(FoxNsTmListener.class));
        customEvents.await("onFailedToReceiveAd");
        StandIn.await("/feed/report/click", 1);
        printReceived();

        step("info-feed ad (FoxInfoFeedAd): the host draws an ad's data and registers its image and title");
        // Reuses slot 404's JSON from the custom ad as the info-feed ad's data.
        ViewGroup feedItem = host.showInfoFeedAd(404, json, printing("info-feed ad").as(FoxListener.class));
        feedItem.getChildAt(0).performClick();
        feedItem.getChildAt(1).performClick();
        System.out.println("image and title tapped -> landing page " + startedUrl(shadowApp));
        customEvents = printing("custom ad");
        host.loadCustomAd(412, customEvents.as(FoxNsTmListener.class));
        // Slot 412's JSON comes from a custom-ad load and feeds a second info-feed ad, the
        // download ad.
        feedItem = host.showInfoFeedAd(412, customEvents.<String>await("onReceiveAd"), printing("download ad").as(FoxListener.class));
        feedItem.getChildAt(0).performClick();
        System.out.println("download ad tapped -> its APK downloads in the download dialog (a host FragmentActivity), else opens in the landing page: "
                + startedUrl(shadowApp));
        // This ad never gets setData. Its plain View and the host's interaction listener show
        // where a tap goes when there is no data.
        FoxInfoFeedAd early = new FoxInfoFeedAd(host);
        View image = new View(host);
        early.registerViewForInteraction(host.root, java.util.Collections.singletonList(image),
                (view, ad) -> System.out.println("info-feed ad without data: the host's interaction listener hears the tap"));
        image.performClick();
        System.out.println("-> landing page " + startedUrl(shadowApp));
        StandIn.await("/feed/report/click", 2);
        printReceived();

        step("text-link ad: FoxTextLinkHolderImpl.loadInfoAd(activity, 405, userId, listener); loadInfoAd(0, ...): no slot");
        Callbacks textEvents = printing("text link");
        host.textLinkHolder.loadInfoAd(host, 405, "host-user-1", textEvents.as(FoxTextLinkHolder.LoadInfoAdListener.class));
        // await returns the FoxTextLintAd, whose view is added to the screen through addAd.
        View textLink = textEvents.<FoxTextLintAd>await("infoAdSuccess").getView();
        host.addAd(textLink);
        System.out.println("shown: \"" + ((TextView) textLink.findViewById(R.id.tv_text_link_title)).getText() + "\" \""
                + ((TextView) textLink.findViewById(R.id.tv_text_link_desc)).getText() + "\", red dot " + textLink.findViewById(R.id.iv_red_point).isShown()
                + ", bubble " + textLink.findViewById(R.id.iv_plush_image).isShown());
        textLink.performClick();
        System.out.println("tapped -> landing page " + startedUrl(shadowApp));
        // This overload takes no activity, and slot 0 shows the case without a slot.
        host.textLinkHolder.loadInfoAd(0, printing("text link").as(FoxTextLinkHolder.LoadInfoAdListener.class));
        StandIn.await("/feed/report/click", 1);
        printReceived();

        step("info-stream ad: FoxNativeInfoHolderImpl.loadInfoAd(activity, 406 / 407, listener); 414: an ad without its image");
        for (int slot : new int[]{406, 407}) {
            Callbacks streamEvents = printing("info stream " + slot);
            // Slots 406 and 407 go through the same load and display, and the style views'
            // visibility shows which layout each got.
            host.infoStreamHolder.loadInfoAd(host, slot, streamEvents.as(FoxNativeInfoHolder.LoadInfoAdListener.class));
            View stream = streamEvents.<FoxInfoAd>await("infoAdSuccess").getView();
            host.addAd(stream);
            streamEvents.await("onAdExposure");
            System.out.println("shown: right-image style " + stream.findViewById(R.id.reRight).isShown() + ", bottom-image style "
                    + stream.findViewById(R.id.linBootom).isShown() + ", GIF " + stream.findViewById(R.id.gifBottom).isShown());
        }
        Callbacks noImage = printing("info stream 414");
        host.infoStreamHolder.loadInfoAd(414, noImage.as(FoxNativeInfoHolder.LoadInfoAdListener.class));
        noImage.await("onFailedToReceiveAd");
        StandIn.await("/feed/report/exposure", 2);
        printReceived();

        step("native splash: FoxNativeSplashHolderImpl.loadSplashAd(408, userId, listener); 499: no ad for the slot");
        Callbacks splashEvents = printing("splash");
        host.splashHolder.loadSplashAd(408, "host-user-1", splashEvents.as(FoxNativeSplashHolder.LoadSplashAdListener.class));
        View splash = splashEvents.<FoxSplashAd>await("splashAdSuccess").getView();
        host.addAd(splash);
        splashEvents.await("onAdExposure");
        TextView time = splash.findViewById(R.id.fox_splash_time);
        System.out.println("shown: image " + splash.findViewById(R.id.fox_splash_image).isShown() + ", ad badge "
                + splash.findViewById(R.id.fox_splash_ad).isShown() + ", time view \"" + time.getText() + "\"");
        // Five seconds pass on the main looper before the image is tapped.
        for (int i = 0; i < 5; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        splash.findViewById(R.id.fox_splash_image).performClick();
        System.out.println("5 s later, tapped -> landing page " + startedUrl(shadowApp));
        Callbacks noAd = printing("splash 499");
        host.splashHolder.loadSplashAd(499, noAd.as(FoxNativeSplashHolder.LoadSplashAdListener.class));
        noAd.await("onFailedToReceiveAd");
        StandIn.await("/feed/report/click", 1);
        printReceived();

        step("template feed: FoxTempletInfoFeedHolderImpl.loadInfoAd(activity, 409 / 410 / 411, listener); 414: an ad without its image");
        for (int slot : new int[]{409, 410, 411}) {
            Callbacks templetEvents = printing("template feed " + slot);
            host.templetHolder.loadInfoAd(host, slot, templetEvents.as(FoxTempletInfoFeedHolder.LoadInfoAdListener.class));
            // The success value is a list, and the first ad's view is shown.
            View templet = templetEvents.<List<IFoxTempletInfoFeedAd>>await("infoAdSuccess").get(0).getView();
            host.addAd(templet);
            templetEvents.await("onAdExposure");
            System.out.println("shown: " + templet.getClass().getSimpleName() + ", title \""
                    + ((TextView) templet.findViewById(R.id.tv_info_feed_title)).getText() + "\"");
            templet.performClick();
            System.out.println("tapped -> landing page " + startedUrl(shadowApp));
        }
        noImage = printing("template feed 414");
        host.templetHolder.loadInfoAd(414, noImage.as(FoxTempletInfoFeedHolder.LoadInfoAdListener.class));
        noImage.await("onFailedToReceiveAd");
        StandIn.await("/feed/report/click", 3);
        printReceived();
    }

    /** The host's listener of an ad: it prints each callback. */
    private static Callbacks printing(String ad) {
        // Long string values are cut to their first 150 characters plus an ellipsis by the (?s)
        // regex. Other values print their class name.
        return new Callbacks((name, value) -> System.out.println(ad + ": " + name + (value == null ? ""
                : "(" + (value instanceof String ? ((String) value).replaceAll("(?s)^(.{150}).+", "$1...") : value.getClass().getSimpleName()) + ")")));
    }

    /** The page of the last Activity started (each tap starts one), or none. */
    private static String startedUrl(ShadowApplication app) {
        String url = "none";
        // Drains the whole queue of started intents, so the next check starts empty. Returns the
        // last intent's URL extra, or none if nothing was started.
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            url = intent.getStringExtra(FoxActivity.BUNDLE_KEY_URL);
        }
        return url;
    }

    /** Runs the main looper until the page was told last, printing what it is told. */
    private static void printPageUntil(WebView web, String last) {
        // The main looper runs inside StandIn.watch, which prints each new URL and stops once last
        // is the page's last loaded URL.
        StandIn.watch(() -> shadowOf(web).getLastLoadedUrl(), told -> System.out.println("page told: " + told),
                () -> last.equals(shadowOf(web).getLastLoadedUrl()));
    }

    private static String dialogState(FoxActivity activity) {
        android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FoxDownloadDialog");
        // Gives an empty state while the dialog is absent or has no view yet.
        if (dialog == null || dialog.getView() == null) {
            return "";
        }
        View view = dialog.getView();
        TextView button = view.findViewById(R.id.tvAppDownloadBar);
        // The state reads as title | app name | [button text], or progress bar while the button is
        // hidden.
        return ((TextView) view.findViewById(R.id.tvAppTitle)).getText() + " | " + ((TextView) view.findViewById(R.id.tvAppName)).getText()
                + " | " + (button.isShown() ? "[" + button.getText() + "]" : "progress bar");
    }

    /** The download notification's progress; at 100 % it has no bar. */
    private static String progress(Notification notification) {
        // A max of 0 is read as a notification with no bar and printed as 100 %. With max 100 and
        // progress 40 it prints 40%.
        return notification == null ? "" : ", notification: " + (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0
                ? 100 : notification.extras.getInt(Notification.EXTRA_PROGRESS)) + "%";
    }

    /** Where the SDK caches a crash of the example's app. */
    private static final String CRASH_CACHE = "tuia_sdk_app_crash:" + HostApp.APP_KEY;

    private static void step(String text) {
        // A blank line and an == heading separate the steps in the output.
        System.out.println();
        System.out.println("== " + text);
    }

    /** Prints what the stand-in received since the last call. */
    private static void printReceived() {
        for (AdServer.Received r : StandIn.get().received()) {
            // Signed requests are marked as signature ok. Only sdkBuryPoint requests print their
            // body.
            System.out.println("stand-in received: " + r.method + " " + r.path + (r.signed ? " (signature ok)" : "")
                    + (r.path.endsWith("sdkBuryPoint") ? " " + r.body : ""));
        }
        // Clearing afterwards makes the next call print only requests that arrive after this one.
        StandIn.get().clear();
    }
}
