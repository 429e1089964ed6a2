/*
 * Loads FoxMutualWindowTm ads through StandIn's server and checks how the window's FloatWebView
 * page sits over the Activity's content and places its tap and close areas. PageScript plays the
 * page's side: run("show") makes it place its areas, and answer() replies to the script call the
 * window sends on a tap. Touch.tap taps the content view, and the server's received requests show
 * which exposure and click reports were sent. Results from the listener are collected as strings
 * in events.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.selbevia.midunovel.base.util.FoxBaseSPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.PageScript;
import support.StandIn;
import support.Touch;

/**
 * The interactive window (FoxMutualWindowTm with FloatWebView): its page over the Activity,
 * the areas the page places, the tap's landing page and reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FoxMutualWindowTmTest {
    private Application app;
    private Activity activity;
    private ViewGroup content;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = StandIn.startSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        StandIn.get().clear();
    }

    /**
     * Each callback appends its name, and onReceiveAd also its JSON, so a test can compare the
     * whole order of callbacks at once.
     */
    private final FoxNsTmListener listener = new FoxNsTmListener() {
        @Override
        public void onReceiveAd(String json) {
            events.add("onReceiveAd " + json);
        }

        @Override
        public void onFailedToReceiveAd() {
            events.add("onFailedToReceiveAd");
        }

        @Override
        public void onAdActivityClose(String data) {
            events.add("onAdActivityClose");
        }

        @Override
        public void onAdMessage(String message) {
            events.add("onAdMessage");
        }
    };

    private static Rect bounds(View view) {
        // Uses the view's layout position in its parent, which is what the area checks compare.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    @Test
    public void windowPageOverContent_tapOpensLandingPageAndReportsOnce_destroyRemovesIt() throws Exception {
        FoxMutualWindowTm window = new FoxMutualWindowTm(activity, false);
        window.setAdListener(listener);
        // The serving request for slot 711 must be signed, and the page URL then carries the slot
        // and the user id.
        window.loadAd(711, "user-1");
        StandIn.until(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("onReceiveAd success"), events);
        assertTrue(StandIn.get().received("/index/sdk/serving").get(0).signed);
        // The page's FloatWebView is the first child of the content view; the areas it places
        // follow as children 1 and 2.
        FloatWebView web = (FloatWebView) content.getChildAt(0);
        assertEquals(StandIn.get().url() + "/window/page?adslotId=711&userId=user-1", shadowOf(web).getLastLoadedUrl());

        // the page shows its hot area (60, 75, 30, 10) and its close area (88, 70, 6, 4) in percent
        PageScript page = new PageScript(web);
        page.run("show");
        StandIn.idle();
        int w = content.getWidth(), h = content.getHeight();
        // Percentages are applied with integer division; for a width of 320, x is 320 * 60 / 100 =
        // 192 and the width 320 * 30 / 100 = 96.
        assertEquals(new Rect(w * 60 / 100, h * 75 / 100, w * 60 / 100 + w * 30 / 100, h * 75 / 100 + h * 10 / 100),
                bounds(content.getChildAt(1)));
        // The close area is square, its side the larger of 6% of the width and 4% of the height.
        int side = Math.max(w * 6 / 100, h * 4 / 100);
        assertEquals(new Rect(w * 88 / 100, h * 70 / 100, w * 88 / 100 + side, h * 70 / 100 + side), bounds(content.getChildAt(2)));

        window.adExposed();
        // Calling adExposed twice still yields one exposure report, as the assertion below counts.
        window.adExposed();
        // 75, 80 falls inside the hot area's percent ranges (x 60 to 90, y 75 to 85).
        Touch.tap(content, 75, 80);
        // A tap only asks the page, through floatViewClick; the landing page opens after the page
        // answers.
        assertEquals("javascript:floatViewClick()", shadowOf(web).getLastLoadedUrl());
        page.answer();
        StandIn.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StandIn.get().url() + "/floating/land?adslotId=711", started.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        // The landing Intent carries from-value 7 and a key under which the slot id "711" is
        // stored in shared preferences.
        assertEquals(7, started.getIntExtra(FoxActivity.BUNDLE_KEY_FROM, -1));
        assertEquals("711", FoxBaseSPUtils.getInstance().getString(started.getStringExtra(FoxActivity.BUNDLE_KEY_FROM_AD), ""));
        // the page shows its hot area again; a second tap opens the page but reports nothing more
        page.run("show");
        StandIn.idle();
        Touch.tap(content, 75, 80);
        StandIn.await("/window/report/click", 1);
        StandIn.settle();
        // Exactly one click report after two taps, and one exposure report.
        assertEquals(1, StandIn.get().received("/window/report/click").size());
        assertEquals(1, StandIn.get().received("/window/report/exposure").size());

        window.destroy();
        // destroy removes the page and both areas from the content view.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void withoutListener_theWindowShows_andItsCloseAreaOnlyWhenTheAdAllowsIt() throws Exception {
        FoxMutualWindowTm window = new FoxMutualWindowTm(activity, false);
        // Without a listener the window still shows its page.
        window.loadAd(712);
        StandIn.until(() -> content.getChildCount() == 1);
        new PageScript((FloatWebView) content.getChildAt(0)).run("show");
        StandIn.idle();
        // Only the hot area is added, since slot 712 has no close area.
        assertEquals(2, content.getChildCount());

        window.destroy();
        window = new FoxMutualWindowTm(activity, false);
        window.setAdListener(listener);
        // Slot 799 gets no ad, so onFailedToReceiveAd is the only callback and nothing is added to
        // the content.
        window.loadAd(799);
        StandIn.until(() -> !events.isEmpty());
        assertEquals(Arrays.asList("onFailedToReceiveAd"), events);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void closeAreaTapTellsThePage_whichClosesTheWindow() throws Exception {
        FoxMutualWindowTm window = new FoxMutualWindowTm(activity, false);
        window.setAdListener(listener);
        window.loadAd(711);
        StandIn.until(() -> content.getChildCount() == 1);
        FloatWebView web = (FloatWebView) content.getChildAt(0);
        PageScript page = new PageScript(web);
        page.run("show");
        StandIn.idle();
        // 90, 71 lies inside the close area's range (x from 88, y 70 to 74 percent).
        Touch.tap(content, 90, 71);
        assertEquals("javascript:closeViewClick()", shadowOf(web).getLastLoadedUrl());
        page.answer();
        StandIn.idle();
        assertEquals(0, content.getChildCount());
    }
}
