/*
 * Exercises the floating web ad, from FoxFloatingWebHolderImpl through the FloatWebView it adds
 * over the activity's content to the popup that opens on a click. setUp stores the entrance URL in
 * FoxBaseSPUtils. load then plays the page's "show" script, which reports the entrance and close
 * areas in percent, and the holder lays a view over each area. Taps on those areas report the
 * click, open FoxActivity or a PopupActivityDialog depending on the slot, or close the ad. The
 * holder's goBack and sendMessage act on whatever that tap opened, so they must come after it.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.nativead.AdWebView;
import com.selbevia.midunovel.view.bean.MessageData;
import com.selbevia.midunovel.view.holder.FoxFloatingWebHolder;
import com.selbevia.midunovel.view.holder.FoxFloatingWebHolderImpl;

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
 * The floating web ad (FoxFloatingWebHolderImpl → FloatingWebAd → PopupActivityDialog); the
 * rules of its click report and of the activity mark.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWebAdTest {
    private Application app;
    private Activity activity;
    private ViewGroup content;
    /**
     * Load outcomes that the listener reports, in order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = StandIn.startSdk();
        // The holder reads its entrance URL from this preference; an empty value makes loading
        // fail, as the last test shows.
        FoxBaseSPUtils.getInstance().setString("floating_web_ad_url", StandIn.get().url() + "/floating/entrance");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        StandIn.get().clear();
    }

    private FoxFloatingWebHolderImpl holder(Activity host) {
        FoxFloatingWebHolderImpl holder = new FoxFloatingWebHolderImpl();
        holder.setConfigInfo("example-app-key", "example-app-secret");
        holder.setFloatingHost(host);
        return holder;
    }

    /** Loads the slot's ad and plays its page's load: it reports its areas and click data. */
    private PageScript load(FoxFloatingWebHolderImpl holder, int slot) throws Exception {
        holder.loadFloatingWebAd(slot, "", "0", "80", "16", "0", new FoxFloatingWebHolder.FloatingWebAdLoadListener() {
            @Override
            public void onLoadSuccess() {
                events.add("onLoadSuccess");
            }

            @Override
            public void onLoadFailed(int code, String msg) {
                events.add("onLoadFailed " + code);
            }

            @Override
            public void onAdMessage(MessageData messageData) {
                events.add("onAdMessage");
            }
        });
        // Runs pending work so the WebView is added synchronously; with no child, the load failed
        // and null tells the caller so.
        StandIn.idle();
        if (content.getChildCount() == 0) {
            return null;
        }
        PageScript page = new PageScript((WebView) content.getChildAt(0));
        page.run("show");
        // The page's show script makes the SDK fetch the activity URL; waiting for that request
        // keeps taps from running before the target is known.
        StandIn.await("/floating/activity-url", 1);
        StandIn.settle();
        return page;
    }

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** The area a page reports in percent of the content frame, in pixels. */
    private Rect area(int left, int top, int width, int height) {
        // Truncates each product to whole pixels. For example, in a 480×800 frame, area(70, 60,
        // 25, 12) gives the rectangle from (336, 480) to (456, 576).
        int w = content.getWidth(), h = content.getHeight();
        int x = (int) (w * left * 0.01), y = (int) (h * top * 0.01);
        return new Rect(x, y, x + (int) (w * width * 0.01), y + (int) (h * height * 0.01));
    }

    @Test
    public void entrancePageLiesOverContent_tapOpensLandingPage_messagesReachIt_closeRemovesIt() throws Exception {
        FoxFloatingWebHolderImpl holder = holder(activity);
        PageScript page = load(holder, 701);
        assertEquals(Collections.singletonList("onLoadSuccess"), events);
        assertTrue(StandIn.get().received("/floating/entrance").get(0).signed);
        FloatWebView web = (FloatWebView) content.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("701", url.getQueryParameter("adslotId"));
        assertEquals("80", url.getQueryParameter("top"));
        // the page reported its entrance (70, 60, 25, 12) and close (90, 54, 6, 4) areas in percent
        assertEquals(3, content.getChildCount());
        assertEquals(area(70, 60, 25, 12), bounds(content.getChildAt(1)));
        assertEquals(area(90, 54, 6, 4), bounds(content.getChildAt(2)));

        // The point (80, 65) falls within the entrance area's span of 70–95 by 60–72.
        Touch.tap(content, 80, 65);
        assertEquals(1, StandIn.await("/floating/report/click", 1).size());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StandIn.get().url() + "/floating/activity?adslotId=701", started.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        assertEquals(8, started.getIntExtra(FoxActivity.BUNDLE_KEY_FROM, -1));
        // The FROM_AD extra is a preference key; the value stored under it is the slot that was
        // clicked.
        assertEquals("701", FoxBaseSPUtils.getInstance().getString(started.getStringExtra(FoxActivity.BUNDLE_KEY_FROM_AD), ""));

        FoxActivity landing = Robolectric.buildActivity(FoxActivity.class, started).setup().get();
        holder.sendMessage(3, "{\"coins\":5}");
        // The message reaches the opened landing page as a javascript: URL whose payload is a
        // quoted string with its inner quotes escaped.
        assertEquals("javascript:sdkPlayVideoCallBack(3,\"{\\\"coins\\\":5}\")",
                shadowOf(((FoxBrowserLayout) landing.findViewById(R.id.tm_common_web_browser_layout)).getWebView()).getLastLoadedUrl());

        // (93, 56) falls in the close area: every overlay goes at once, and the page then receives
        // the hide call followed by the close call.
        Touch.tap(content, 93, 56);
        assertEquals(0, content.getChildCount());
        assertEquals(Arrays.asList("TAHandler.closeViewHide();", "TAHandler.close();"), page.answer());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void activityMark2_opensThePageInAPopup_backDestroysEachPopupsPage() throws Exception {
        FoxFloatingWebHolderImpl holder = holder(activity);
        load(holder, 702);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int round = 0; round < 2; round++) {
            Touch.tap(content, 80, 65);
            // The popup is added as the last child of the window's decor view rather than started
            // as an activity.
            View popup = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(popup instanceof PopupActivityDialog);
            AdWebView web = ((PopupActivityDialog) popup).getWebView();
            assertEquals(StandIn.get().url() + "/floating/activity?adslotId=702", shadowOf(web).getLastLoadedUrl());
            assertNull(shadowOf(app).getNextStartedActivity());
            // the page's bridge calls jump2Land: the landing page opens from the popup
            String queue = "[{\"handlerName\":\"jump2Land\",\"data\":{\"url\":\"" + StandIn.get().url() + "/floating/land\"}}]";
            // Plays the bridge queue that the page would send to ask for jump2Land.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yy://return/_fetchQueue/" + Uri.encode(queue));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(StandIn.get().url() + "/floating/land", started.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
            assertEquals(8, started.getIntExtra(FoxActivity.BUNDLE_KEY_FROM, -1));

            // The first goBack destroys the popup's web view and hides the popup; the next returns
            // false because no popup is left. The second round then proves that the next tap
            // builds a fresh popup.
            assertTrue(holder.goBack());
            assertTrue(shadowOf(web).wasDestroyCalled());
            assertFalse(((PopupActivityDialog) popup).isShow());
            assertFalse(holder.goBack());
        }
    }

    @Test
    public void clickIsReportedOncePerLoad() throws Exception {
        FoxFloatingWebHolderImpl holder = holder(activity);
        PageScript page = load(holder, 701);
        Touch.tap(content, 80, 65);
        // Two taps each open the landing page, yet the click is reported only once for this load.
        Touch.tap(content, 80, 65);
        StandIn.await("/floating/report/click", 1);
        StandIn.settle();
        assertEquals(1, StandIn.get().received("/floating/report/click").size());
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(app).getNextStartedActivity());

        Touch.tap(content, 93, 56);
        // Takes the scripts that the close sent, so the reload starts with a clean page.
        page.answer();
        load(holder, 701);
        Touch.tap(content, 80, 65);
        // A fresh load reports a click again, which makes two reports in total.
        assertEquals(2, StandIn.await("/floating/report/click", 2).size());
    }

    @Test
    public void loadFailsWithoutEntranceUrlOrHost() throws Exception {
        // A null host fails with 401, and an empty entrance URL fails with 400; neither adds a
        // view.
        assertNull(load(holder(null), 701));
        FoxBaseSPUtils.getInstance().setString("floating_web_ad_url", "");
        assertNull(load(holder(activity), 701));
        assertEquals(Arrays.asList("onLoadFailed 401", "onLoadFailed 400"), events);
        assertEquals(0, content.getChildCount());
    }
}
