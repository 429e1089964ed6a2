/*
 * Holds the one in-JVM ad server that the SDK talks to, plus the helpers tests use to wait on it.
 * get starts the server lazily and publishes its URL as the fox.server property. startSdk resets
 * the SDK's static fields, clears the server's log and calls FoxSDK.init, so each test begins like
 * a fresh host process. until, await, settle and watch make progress by running Robolectric's main
 * looper themselves, because the SDK posts results there from other threads.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.util.FoxBaseClickUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.base.util.crash.FoxBaseCrashUtils;
import com.selbevia.midunovel.view.FoxSDK;

import com.liulishuo.okdownload.OkDownloadProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import standin.AdServer;

/** The stand-in ad service for tests and the example, and waiting on what the SDK sends it. */
public final class StandIn {
    /**
     * Created by the first get; later calls return the same server.
     */
    private static AdServer server;

    /** The one stand-in of this JVM; fox.server points the SDK at it. */
    public static synchronized AdServer get() {
        if (server == null) {
            try {
                // standin.port picks the port; it defaults to 0, which asks the system for any
                // free port.
                server = new AdServer(Integer.getInteger("standin.port", 0)).start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Set right after start, so SDK code that reads fox.server after the first get reaches
            // this server.
            System.setProperty("fox.server", server.url());
        }
        return server;
    }

    /** A new process of the host that starts the SDK with the example's keys, as HostApp does. */
    public static Application startSdk() {
        // The reset comes before init, so init sees the SDK's fields as never set.
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        return app;
    }

    /** The user installs the app: a launcher Activity of the package appears; it is returned. */
    public static ComponentName install(String packageName) {
        // The launcher is named after the package plus ".Main", for example com.example.game.Main.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN filter with the LAUNCHER category is what makes this activity count as the
        // package's launcher.
        packageManager.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /** Runs the main looper until the stand-in has count requests on path, at most 30 s. */
    public static List<AdServer.Received> await(final String path, final int count) {
        // Returns every request received on the path so far, which may be more than count.
        until(() -> get().received(path).size() >= count);
        return get().received(path);
    }

    /** Runs the main looper until the condition holds, at most 30 s. */
    public static void until(Callable<Boolean> condition) {
        // Timed by the wall clock rather than the Robolectric clock, because the awaited work runs
        // on real threads.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // The sleep lets background threads progress, and idle then runs what they posted
                // to the main looper.
                Thread.sleep(20);
                idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // One more idle after the condition holds, so tasks posted along with the awaited result
        // have run too.
        idle();
    }

    /** Runs the main looper for 300 ms of real time, for what should not happen. */
    public static void settle() {
        // Unlike until, it has no condition to stop early and always spends about 300 ms.
        long end = System.currentTimeMillis() + 300;
        try {
            while (System.currentTimeMillis() < end) {
                Thread.sleep(20);
                idle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper one task at a time until done holds, at most 30 s, handing each new
     * value of state to seen: for what passes within one idle, such as a download's progress.
     */
    public static void watch(Callable<Object> state, Consumer<String> seen, Callable<Boolean> done) {
        // Tasks run one at a time so that states existing only between two tasks of one idle are
        // seen.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        String last = null;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting; last state " + last);
                }
                if (looper.isIdle()) {
                    // the clock follows real time, as the download's progress is timed by it
                    Thread.sleep(10);
                    // With nothing queued, the clock moves by the 10 ms just slept, so delayed
                    // tasks come due.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                } else {
                    looper.runOneTask();
                }
                String now = String.valueOf(state.call());
                // Only changes are handed on, compared as String.valueOf text; since last starts
                // null, the first state is always handed on.
                if (!now.equals(last)) {
                    seen.accept(now);
                    last = now;
                }
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device data a request's md field carries: JSON, gzipped and Base64-encoded by the SDK. */
    public static JSONObject device(String md) throws Exception {
        // Reverses the SDK's encoding: Base64-decode, gunzip, then read the UTF-8 text as JSON.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(md)))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static void idle() {
        // Runs every task due on the main looper now, including those that due tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Forgets the SDK's static state, as a new process of the host would: each test starts from
     * an SDK that was never initialised.
     */
    public static void newProcess() {
        set(FoxBaseSDK.class, "mApplication", null);
        set(FoxBaseSDK.class, "mInfo", null);
        set(FoxBaseSDK.class, "mFoxCycleReportTask", null);
        set(FoxBaseUtils.class, "sApplication", null);
        set(FoxBaseClickUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
        set(FoxBaseCrashUtils.class, "mAppKey", null);
        set(FoxBaseCrashUtils.class, "mAppSecret", null);
        // FileProvider keeps the folders of the first app it served, and each test's app has its own.
        set(FileProvider.class, "sCache", new HashMap<>());
        // What Android gives a new process: okdownload's provider created, and free disk space.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Gives "/" disk stats so a free-space check sees room: 100000 blocks in total, 100000
        // free and 100000 available.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        get().clear();
    }

    /**
     * Sets a field by reflection whatever its access; the null target means it works only for
     * static fields, and any failure ends the test.
     */
    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
