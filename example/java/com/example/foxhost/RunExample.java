package com.example.foxhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.liulishuo.okdownload.OkDownloadProvider;

import com.selbevia.midunovel.base.FoxRouteActivity;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.cache.FoxBaseCacheUtils;
import com.selbevia.midunovel.nativead.AdCallBack;
import com.selbevia.midunovel.nativead.AdWebView;
import com.selbevia.midunovel.view.FoxSDK;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import support.StandIn;

/**
 * Starts the example host app under Robolectric against the stand-in ad service and prints what
 * each part of the SDK did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RunExample {

    @BeforeClass
    public static void startStandIn() {
        System.out.println("stand-in ad service: " + StandIn.get().url());
    }

    @Test
    public void run() throws Exception {
        HostApp app = (HostApp) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HostActivity.class).setup();

        step("init: FoxSDK.init(app, key, secret) and userEmpower(true) in HostApp.onCreate");
        StandIn.until(() -> !FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "").isEmpty());
        StandIn.await("/sdk/put/collectUserInfo", 1);
        StandIn.await("/api/v1/activity/reportCrash", 1);
        System.out.println("stored tuia_sdk_config = " + FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", ""));
        System.out.println("stored tuia_sdk_isSupportDownload = " + FoxBaseSPUtils.getInstance().getBoolean("tuia_sdk_isSupportDownload", false));
        printReceived();

        step("crash: an uncaught exception in the SDK is cached, then reported at the next start");
        try {
            FoxSDK.testCrash();
        } catch (IllegalStateException e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
        System.out.println("crash cached: " + !FoxBaseCacheUtils.readString(CRASH_CACHE).isEmpty());
        System.out.println("-- the host process starts again");
        StandIn.newProcess();
        FoxSDK.init(app, HostApp.APP_KEY, HostApp.APP_SECRET);
        StandIn.await("/api/v1/activity/reportCrash", 2);
        StandIn.until(() -> FoxBaseCacheUtils.readString(CRASH_CACHE).isEmpty());
        System.out.println("crash cached after the report: " + !FoxBaseCacheUtils.readString(CRASH_CACHE).isEmpty());
        printReceived();

        step("download notification tapped: FoxRouteActivity opens the installed app, or installs the APK");
        ShadowApplication shadowApp = shadowOf(app);
        Robolectric.buildActivity(FoxRouteActivity.class, new Intent()
                .putExtra("packageName", app.getPackageName()).putExtra("tuiaId", "1001")).setup();
        System.out.println("started: " + shadowApp.getNextStartedActivity());
        File apk = new File(FoxBaseCommonUtils.getDownLoadPath("tm"), "example.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        Robolectric.buildActivity(FoxRouteActivity.class, new Intent()
                .putExtra("packageName", "com.example.absent").putExtra("file", apk.getPath()).putExtra("tuiaId", "1001")).setup();
        System.out.println("started: " + shadowApp.getNextStartedActivity());
        StandIn.await("/api/v1/activity/sdkBuryPoint", 2);
        printReceived();

        step("web ad (nativead), dialog mode: HostActivity.showWebAd: new Ad(host, slot, userId), init(activity, null, ...), loadAd");
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        List<String> callbacks = new ArrayList<>();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.showWebAd("example-web-slot", false, recorder(callbacks));
        StandIn.until(() -> callbacks.contains("onActivityShow"));
        AdWebView page = pageOf(topPopup(host));
        System.out.println("callbacks: " + callbacks + "; the activity dialog shows " + shadowOf(page).getLastLoadedUrl());
        System.out.println("(Robolectric's WebView loads and runs nothing: below, the example tells the SDK the page has loaded"
                + " and hands it the messages the page's bridge would send)");
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        StandIn.await("/nativead/report/exposure", 1);
        System.out.println("page loaded -> the bridge script is injected (" + shadowOf(page).getLastEvaluatedJavascript().length()
                + " chars), the exposure is reported");
        bridgeCall(page, "modalShow", "{\"url\":\"" + StandIn.get().url() + "/nativead/more\"}");
        System.out.println("page calls modalShow -> the reward dialog shows " + shadowOf((WebView) pageOf(topPopup(host))).getLastLoadedUrl());
        bridgeCall(page, "myPrize", "{\"url\":\"" + StandIn.get().url() + "/nativead/prize\"}");
        System.out.println("page calls myPrize -> the prize dialog shows " + shadowOf((WebView) pageOf(topPopup(host))).getLastLoadedUrl());
        for (int i = 1; i <= 4; i++) {
            host.onBackPressed();
            System.out.println("Back " + i + " -> callbacks " + callbacks + "; last sent to the page: "
                    + shadowOf(page).getLastEvaluatedJavascript().replaceAll("(?s)^// The page side.*", "(the bridge script)"));
        }
        host.webAd.show();
        bridgeCall(page, "modalShow", "{}");
        FoxBaseSPUtils.getInstance().setString("tuia_sdk_config", "{\"showType\":1}");
        String link = StandIn.get().url() + "/nativead/go?url=" + Uri.encode(StandIn.get().url() + "/nativead/app.apk");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        System.out.println("page link to the APK -> " + topPopup(host).getClass().getSimpleName() + " shows");
        StandIn.until(() -> shadowApp.peekNextStartedActivity() != null);
        System.out.println("downloaded, the installer is started: " + shadowApp.getNextStartedActivity());
        host.webAd.hide();
        host.webAd.destroy();
        System.out.println("hide() and destroy() -> callbacks " + callbacks);
        StandIn.await("/nativead/report/click", 1);
        printReceived();

        step("web ad, embedded mode: init(activity, frame, ...) shows the page inside the host's frame");
        callbacks.clear();
        HostActivity embedding = Robolectric.buildActivity(HostActivity.class).setup().get();
        embedding.showWebAd("example-web-slot", true, recorder(callbacks));
        StandIn.until(() -> callbacks.contains("onReceiveAd"));
        ViewGroup root = (ViewGroup) ((ViewGroup) embedding.findViewById(android.R.id.content)).getChildAt(0);
        View inserted = ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        System.out.println("callbacks: " + callbacks + "; the host's frame holds " + inserted.getClass().getSimpleName()
                + ", which shows " + shadowOf((WebView) inserted).getLastLoadedUrl());

        step("web ad, a slot whose answer is not an SDK ad");
        callbacks.clear();
        Robolectric.buildActivity(HostActivity.class).setup().get().showWebAd("example-other-slot", false, recorder(callbacks));
        StandIn.until(() -> !callbacks.isEmpty());
        System.out.println("callbacks: " + callbacks);
        printReceived();
    }

    /** The host's AdCallBack: it notes each callback by name. */
    private static AdCallBack recorder(List<String> callbacks) {
        return (AdCallBack) Proxy.newProxyInstance(AdCallBack.class.getClassLoader(), new Class<?>[]{AdCallBack.class},
                (proxy, method, args) -> callbacks.add(method.getName()) ? null : null);
    }

    private static View topPopup(HostActivity host) {
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private static <T extends View> T pageOf(View layer) {
        return layer.findViewById(com.selbevia.midunovel.nativead.R.id.ad_webView);
    }

    /** What the bridge script hands the SDK when the page calls WebViewJavascriptBridge.callHandler(name, data). */
    private static void bridgeCall(AdWebView page, String name, String data) {
        String queue = "[{\"handlerName\":\"" + name + "\",\"data\":" + data + "}]";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "yy://return/_fetchQueue/" + Uri.encode(queue));
    }

    private static final String CRASH_CACHE = "tuia_sdk_app_crash:" + HostApp.APP_KEY;

    private static void step(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    /** Prints what the stand-in received since the last call. */
    private static void printReceived() {
        for (AdServer.Received r : StandIn.get().received()) {
            System.out.println("stand-in received: " + r.method + " " + r.path + (r.signed ? " (signature ok)" : "")
                    + (r.path.endsWith("sdkBuryPoint") ? " " + r.body : ""));
        }
        StandIn.get().clear();
    }
}
