/*
 * Drives the host's wall ad through HostAdTest's host activity and checks both the screen and what
 * the server recorded: the serving request, the exposure and click reports per ad, the landing
 * page Intent and the order of listener callbacks. Each test asks host.showWallAd for a slot,
 * waits for onAdExposure on the shared events, then inspects the wall's child views by id. The
 * slot picks what the server answers: 401 an image with a close button, 402 a GIF, 403 a
 * three-image carousel, while slot 0 fails before any request.
 */
package com.selbevia.midunovel.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.selbevia.midunovel.view.banner.FoxCycleViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AdServer;
import support.StandIn;

/** The host's wall (floating) ad, declared in a layout or made in code. */
@RunWith(RobolectricTestRunner.class)
public class FoxWallViewTest extends HostAdTest {
    /**
     * Builds attributes as an inflated layout would pass them; plush_width is always 60, so only
     * the layout width and height vary between tests.
     */
    private static AttributeSet layout(String width, String height) {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, width)
                .addAttribute(android.R.attr.layout_height, height).addAttribute(R.attr.plush_width, "60").build();
    }

    @Test
    public void theWallAdOfALayoutShowsItsImageReportsAndOpensItsPageOnce() throws Exception {
        FoxWallView wall = host.showWallAd(layout("120dp", "80dp"), 401, events.as(FoxListener.class));
        events.await("onAdExposure");

        AdServer.Received request = StandIn.get().received("/index/sdk/serving").get(0);
        assertTrue(request.signed);
        assertEquals("401", request.get("adslotId"));
        assertEquals("host-user-1", request.get("userId"));
        assertEquals(asList("onReceiveAd", "onAdExposure"), events.names());
        assertTrue(wall.isShown());
        assertTrue(wall.findViewById(R.id.iv_dobber).isShown());
        // style 1: the plush image, and the view grown to 1.4 times the layout's 120dp
        assertTrue(wall.findViewById(R.id.iv_plush).isShown());
        // Robolectric's default density is one pixel per dp, so the 120dp layout width is 120px,
        // and 120 × 1.4 gives the expected 168.
        assertEquals(168, wall.getLayoutParams().width);
        assertEquals("1", once("exposure", 401).get("actualInteractiveType"));

        // Two taps give two onAdClick callbacks, yet once below still demands a single click
        // report on the server.
        wall.findViewById(R.id.iv_dobber).performClick();
        wall.findViewById(R.id.iv_dobber).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(server + "/landing?orderId=1001&userId=host-user-1", page.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        once("click", 401);
        assertEquals(asList("onReceiveAd", "onAdExposure", "onAdClick", "onAdClick"), events.names());

        // the page closes: the ad is told, under the key it gave the page
        Robolectric.buildActivity(FoxActivity.class, page).setup().get().finishPage();
        assertEquals("", events.await("onAdActivityClose"));

        // The close button hides the whole wall and tells the listener onCloseClick.
        wall.findViewById(R.id.iv_close).performClick();
        assertFalse(wall.isShown());
        assertTrue(events.has("onCloseClick"));
    }

    @Test
    public void aWallAdMadeInCodeShowsItsGifWithoutCloseButton() {
        FoxWallView wall = host.showWallAd(null, 402, events.as(FoxListener.class));
        events.await("onAdExposure");

        assertTrue(wall.findViewById(R.id.gif_dobber).isShown());
        assertFalse(wall.findViewById(R.id.iv_dobber).isShown());
        assertFalse(wall.findViewById(R.id.iv_close).isShown());
        assertEquals("0", once("exposure", 402).get("actualInteractiveType"));
    }

    @Test
    public void theCarouselShowsEveryImageAndTurns() {
        FoxWallView wall = host.showWallAd(null, 403, events.as(FoxListener.class));
        events.await("onAdExposure");

        FoxCycleViewPager pager = wall.findViewById(R.id.fox_cycle_vp);
        assertTrue(pager.isShown());
        assertFalse(wall.findViewById(R.id.fl_image).isShown());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("3", once("exposure", 403).get("actualInteractiveType"));
        // Two seconds of main-looper time must move the carousel from page 0 to page 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(0).performClick();
        assertEquals(server + "/landing?orderId=1001", shadowOf(app).getNextStartedActivity().getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        once("click", 403);

        // the wall loads its next ad: that ad's click is reported too
        wall.loadAd(403, "host-user-1");
        // A second exposure and later a second click for the same slot show that the one-report
        // rule holds per loaded ad, not per view.
        StandIn.until(() -> reports("exposure", 403).size() == 2);
        pager.getChildAt(0).performClick();
        StandIn.until(() -> reports("click", 403).size() == 2);
    }

    @Test
    public void aWallOfAnyLayoutSizeInflatesAndNoSlotFailsWithoutARequest() {
        // Slot 0 fails at once: onFailedToReceiveAd is already recorded when showWallAd returns,
        // so no await is needed, and the wall sets itself GONE.
        FoxWallView wall = host.showWallAd(layout("match_parent", "100px"), 0, events.as(FoxListener.class));

        assertEquals(asList("onFailedToReceiveAd"), events.names());
        assertEquals(View.GONE, wall.getVisibility());
        // Settling first lets any request already on its way arrive, so the empty check proves
        // none was sent.
        StandIn.settle();
        assertTrue(StandIn.get().received("/index/sdk/serving").isEmpty());
    }
}
