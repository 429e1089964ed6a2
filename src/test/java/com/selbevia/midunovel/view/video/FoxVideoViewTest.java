/*
 * Tests the reward video path. loadAd asks the server's /video/sdkEngineUrl with the app key and
 * device id. openNewVideoTask then starts FoxActivity on a URL built from the slot and user, and
 * the page's TAHandler reward and close come back to the host's listener. The listener is a
 * dynamic proxy that logs every callback, so whole call sequences are compared as one string. A
 * second test covers a slot answered empty and an empty slot id.
 */
package com.selbevia.midunovel.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.FoxBrowserLayout;
import com.selbevia.midunovel.view.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import support.StandIn;

/**
 * The reward video FoxVideoView gets its page's URL from the video engine and opens it in the
 * browser without its bar; the page's close comes back with its reward data.
 */
@RunWith(RobolectricTestRunner.class)
public class FoxVideoViewTest {
    private Application app;
    /**
     * Each callback is logged as its method name, followed by its first argument in parentheses
     * when it has one, for example onFoxAdClose({"coins":10}).
     */
    private final List<String> callbacks = new ArrayList<>();
    private FoxVideoListener listener;

    @Before
    public void setUp() {
        app = StandIn.startSdk();
        listener = (FoxVideoListener) Proxy.newProxyInstance(FoxVideoListener.class.getClassLoader(), new Class<?>[]{FoxVideoListener.class},
                (proxy, method, args) -> { callbacks.add(method.getName() + (args == null ? "" : "(" + args[0] + ")")); return null; });
        // Drops the requests that init just made, so received(...).get(0) below is this test's
        // engine request.
        StandIn.get().clear();
    }

    @Test
    public void opensTheEnginesPageAndHearsItsClose() {
        FoxVideoView video = new FoxVideoView(app, "user-1", "app-1", "505", "device-1", listener);
        video.loadAd();
        // The answer comes off the main thread; until runs the main looper until the view has data
        // to show.
        StandIn.until(() -> video.checkLocalData());
        AdServer.Received request = StandIn.get().received("/video/sdkEngineUrl").get(0);
        assertEquals("example-app-key", request.get("appKey"));
        assertEquals("device-1", request.get("deviceId"));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        video.openNewVideoTask(host, true);
        // Opening the video uses up the loaded data, so checkLocalData is false again.
        assertFalse(video.checkLocalData());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StandIn.get().url() + "/imagead/video?slotId=505&userId=user-1&magicVideoSDK=1",
                started.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        FoxActivity page = Robolectric.buildActivity(FoxActivity.class, started).setup().get();
        // The page opens without the browser bar, so its title view is not shown.
        assertFalse(page.findViewById(R.id.browser_controller_title).isShown());

        // Robolectric's WebView runs no script, so the page's calls are made directly on the
        // object the SDK registered as "TAHandler".
        FoxBrowserLayout.TAHandler handler = (FoxBrowserLayout.TAHandler) shadowOf(((FoxBrowserLayout) page.findViewById(
                R.id.tm_common_web_browser_layout)).getWebView()).getJavascriptInterface("TAHandler");
        handler.reward("{\"coins\":10}");
        handler.close();
        // The close reaches the page through the main looper, and idle runs it before the page is
        // checked.
        StandIn.idle();
        assertTrue(page.isFinishing());
        assertEquals("[onFoxRequestRewardVideo, onFoxAdSuccessed, onFoxAdClick, onFoxAdShow, onFoxAdClose({\"coins\":10})]",
                callbacks.toString());
    }

    @Test
    public void anEmptyAnswerAndNoSlotAreTold() {
        new FoxVideoView(app, "user-1", "app-1", "599", null, listener).loadAd();
        // For slot 599 the request ends in onFoxAdEmpty, so the test waits for the second
        // callback.
        StandIn.until(() -> callbacks.size() == 2);
        assertEquals("[onFoxRequestRewardVideo, onFoxAdEmpty]", callbacks.toString());

        callbacks.clear();
        new FoxVideoView(app, "user-1", "app-1", "", null, listener).loadAd();
        // No waiting is needed: with an empty slot id the failure is reported before loadAd
        // returns.
        assertEquals("[onFoxRequestRewardVideo, onFoxAdFailed(slotId没有设置)]", callbacks.toString());
    }
}
