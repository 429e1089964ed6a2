/*
 * Checks crash reporting across two processes, driving the default uncaught-exception handler that
 * the SDK holds after FoxSDK.init. The first init sends a signed reportCrash request whose md,
 * unpacked by FoxBaseSDKTest.unpack, has type "1". A crash whose stack holds an SDK frame is then
 * written to a cache entry keyed by the app key. The next init sends that crash as type "2" and
 * empties the entry. A crash with only host frames leaves the entry empty.
 */
package com.selbevia.midunovel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selbevia.midunovel.base.util.cache.FoxBaseCacheUtils;
import com.selbevia.midunovel.view.FoxSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;
import support.StandIn;

/** Crash reports: the heartbeat at init, and a crash of the SDK cached, then reported at the next init. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Cache key of the pending crash: a prefix plus the app key given to init, so it must follow
     * the key these tests pass.
     */
    private static final String CACHE = "tuia_sdk_app_crash:example-app-key";
    private Application app;

    @Before
    public void setUp() {
        StandIn.get();
        StandIn.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aCrashOfTheSdkIsCachedThenReportedAtTheNextInit() throws Exception {
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        // Each init sends this report before any crash. Its md type "1" sets it apart from crash
        // reports, which carry "2".
        AdServer.Received heartbeat = StandIn.await("/api/v1/activity/reportCrash", 1).get(0);
        assertTrue(heartbeat.signed);
        assertEquals("1", new JSONObject(FoxBaseSDKTest.unpack(heartbeat.get("md"))).getString("type"));

        IllegalStateException crash = null;
        try {
            // testCrash is expected to throw IllegalStateException from within FoxSDK, so the
            // stack holds the FoxSDK.testCrash frame the report is later checked for. Catching it
            // keeps the test thread alive.
            FoxSDK.testCrash();
        } catch (IllegalStateException e) {
            crash = e;
        }
        // Handing the exception to the default handler does what the runtime does for an uncaught
        // throw. The cache check right after shows the crash is written within this call.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(!FoxBaseCacheUtils.readString(CACHE).isEmpty());

        // A new process drops in-memory state, so the pending crash can only come from the cache.
        StandIn.newProcess();
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        AdServer.Received report = null;
        // Two reportCrash requests are awaited, the type "1" report and the crash report. Only the
        // one with type "2" is the crash, and its content must name the crashing method.
        for (AdServer.Received r : StandIn.await("/api/v1/activity/reportCrash", 2)) {
            JSONObject md = new JSONObject(FoxBaseSDKTest.unpack(r.get("md")));
            if (md.getString("type").equals("2")) {
                report = r;
                assertTrue(md.getString("content").contains("com.selbevia.midunovel.view.FoxSDK.testCrash"));
            }
        }
        assertTrue(report.signed);
        // Polled rather than asserted, because the entry is emptied only after the report goes
        // out; once empty, a later init has nothing to resend.
        StandIn.until(() -> FoxBaseCacheUtils.readString(CACHE).isEmpty());
    }

    @Test
    public void aCrashElsewhereIsNotCached() {
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException elsewhere = new RuntimeException("host failure");
        // The only frame names a host class, so nothing in the trace points into the SDK.
        elsewhere.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.Host", "run", "Host.java", 1)});
        sdkHandler.uncaughtException(Thread.currentThread(), elsewhere);
        // readString must give "" when nothing was cached, as the isEmpty checks in the first test
        // also assume.
        assertEquals("", FoxBaseCacheUtils.readString(CACHE));
    }
}
