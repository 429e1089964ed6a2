/*
 * Runs the splash FoxShView against StandIn's server and checks its countdown, the signed request
 * with the device's location, and the hand-off to Next after a click's landing page, a skip or the
 * timeout. Every listener call is recorded by name through a dynamic proxy, so each test compares
 * the full callback order. nextStarted() consumes the started-activity queue, so null means
 * nothing further was launched since the previous check. Slots 598 and 599 exercise the answers
 * without an ad.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import support.StandIn;

/**
 * The splash FoxShView shows its ad with a countdown, then goes on to the next Activity:
 * after a click's landing page, on skip, or when the countdown runs out.
 */
@RunWith(RobolectricTestRunner.class)
public class FoxShViewTest {
    /** The host's Activity that follows the splash. */
    public static class Next extends Activity {
    }

    /**
     * The application StandIn.startSdk returns; every launch the splash makes is recorded on it.
     */
    private Application app;
    private Activity splash;
    private FoxShView view;
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() {
        app = StandIn.startSdk();
        splash = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FoxShView(splash);
        // A three-second countdown, which the countdown test walks through one second at a time.
        view.setCountTtime(3);
        splash.setContentView(view);
        // Next is the class the splash goes on to, and also the one the landing page opens when it
        // finishes.
        view.setTargetClass(splash, Next.class);
        // The proxy handles every FoxShListener method, adding its name and, when there are
        // arguments, the first one in parentheses.
        view.setAdListener((FoxShListener) Proxy.newProxyInstance(FoxShListener.class.getClassLoader(),
                new Class<?>[]{FoxShListener.class}, (proxy, method, args) -> { callbacks.add(method.getName()
                        + (args == null ? "" : "(" + args[0] + ")")); return null; }));
        StandIn.get().clear();
        // Drops launches from startup, so nextStarted() sees only the test's own.
        shadowOf(app).clearNextStartedActivities();
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when the queue is empty and consumes the Intent otherwise.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void showsTheAdThenTheLandingPageThenTheNextActivity() {
        view.loadAd(501);
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(StandIn.await("/index/serving", 1).get(0).signed);
        StandIn.await("/imagead/report/exposure", 1);
        // The countdown label shows the remaining seconds before the skip text.
        assertEquals("3 跳过", ((TextView) view.findViewById(R.id.time_button)).getText().toString());

        view.findViewById(R.id.image_content).performClick();
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(FoxActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(StandIn.get().url() + "/landing?orderId=1001", landing.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        // A click opens FoxActivity with the ad's landing URL and finishes the splash.
        assertTrue(splash.isFinishing());
        StandIn.await("/imagead/report/click", 1);

        FoxActivity page = Robolectric.buildActivity(FoxActivity.class, landing).setup().get();
        // Finishing the landing page is what starts Next, not the click itself.
        page.finishPage();
        assertEquals(Next.class.getName(), nextStarted());
        assertEquals("[onReceiveAd, onAdExposure, onAdClick, onAdActivityClose()]", callbacks.toString());
    }

    @Test
    public void theRequestCarriesTheDevicesLastKnownLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(120.15);
        location.setLatitude(30.28);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The location must be granted and its provider enabled before loadAd, so the request can
        // read the last known position.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        view.loadAd(501);
        String md = StandIn.await("/index/serving", 1).get(0).get("md");
        // The md parameter holds the device data; StandIn.device turns it into JSON whose
        // coordinates are strings.
        JSONObject device = StandIn.device(md);
        assertEquals("120.15", device.getString("longitude"));
        assertEquals("30.28", device.getString("latitude"));
    }

    @Test
    public void theCountdownRunsOutThenTheNextActivity() {
        view.loadAd(501);
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2 跳过", ((TextView) view.findViewById(R.id.time_button)).getText().toString());
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the third second Next starts and the splash finishes, reported as onTimeOut.
        assertEquals(Next.class.getName(), nextStarted());
        assertTrue(splash.isFinishing());
        assertEquals("[onReceiveAd, onAdExposure, onTimeOut]", callbacks.toString());
        // the landing page of a later ad opens nothing after the splash has gone on
        assertNull(FoxShTmManager.getInstance(app).getmTargetClass());
    }

    @Test
    public void skipGoesToTheNextActivityOnce() {
        view.loadAd(501);
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        view.findViewById(R.id.time_button).performClick();
        assertEquals(Next.class.getName(), nextStarted());
        // Five more seconds start nothing, so skip stops the countdown from going on a second
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted());
        assertEquals("[onReceiveAd, onAdExposure, onCloseClick]", callbacks.toString());
    }

    @Test
    public void aSlotWithoutAdGoesToTheNextActivity() {
        view.loadAd(599);
        StandIn.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Next.class.getName(), nextStarted());
        // With no ad the view stays invisible, no callback fires and Next starts directly.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(callbacks.isEmpty());
        try {
            view.loadAd(0);
            throw new AssertionError("no slot was accepted");
        } catch (IllegalStateException expected) {
            // Slot 0 is rejected with an IllegalStateException before any request, so the serving
            // count stays at one.
            assertEquals(1, StandIn.get().received("/index/serving").size());
        }
    }

    @Test
    public void anEmptyAnswerGoesToTheNextActivity() {
        // An empty answer from the server is handled like a slot without an ad.
        view.loadAd(598);
        StandIn.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Next.class.getName(), nextStarted());
        assertTrue(callbacks.isEmpty());
    }
}
