package com.example.foxhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selbevia.midunovel.base.FoxRouteActivity;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.cache.FoxBaseCacheUtils;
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
