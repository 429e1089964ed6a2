/*
 * Exercises the banner FoxStreamerView and the interstitial FoxTbScreen against the SDK that
 * StandIn.startSdk brings up. Each test loads a slot, waits until the listener sees onAdExposure,
 * and then checks the requests the AdServer received, such as serving, exposure and click reports.
 * Listener callbacks are recorded by name through a dynamic proxy, so the order of calls can be
 * compared as one list. Slot 503 answers with a GIF, slot 502 and slot 504 with a still image, and
 * slot 599 with no ad. Starting activities and showing dialogs are observed through Robolectric
 * shadows. A few tests also cover the round image view, the download bar and the URL helpers.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.selbevia.midunovel.view.tools.UrlUtils;
import com.selbevia.midunovel.view.video.util.AdUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import support.StandIn;

/**
 * The banner FoxStreamerView shows the slot's image at its size's ratio, the
 * interstitial FoxTbScreen its dialog once the image (a GIF) has loaded; both report the exposure,
 * open the landing page on a click and report it once; the interstitial's close dismisses it.
 * Also the widgets and URL helpers these ads come with.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAndInterstitialTest {
    private Application app;
    private Activity host;
    /**
     * Names of the FoxListener methods in the order they were called; setUp never clears it, but
     * each test gets a fresh instance.
     */
    private final List<String> callbacks = new ArrayList<>();
    private FoxListener listener;

    @Before
    public void setUp() {
        app = StandIn.startSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // A proxy records any listener method without the test having to implement each one; it
        // returns null, which fits only methods that return void.
        listener = (FoxListener) Proxy.newProxyInstance(FoxListener.class.getClassLoader(), new Class<?>[]{FoxListener.class},
                (proxy, method, args) -> { callbacks.add(method.getName()); return null; });
        // Clears what the server has received so far, so the counts asserted below start from this
        // test's own requests.
        StandIn.get().clear();
    }

    /**
     * Takes the next activity the application started, checks that it is FoxActivity, and returns
     * the landing URL that was passed to it.
     */
    private String landingStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FoxActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(FoxActivity.BUNDLE_KEY_URL);
    }

    @Test
    public void bannerShowsAtItsSizeAndReportsOneClick() throws Exception {
        // Location permissions and a simulated GPS fix let the SDK put the coordinates into the
        // device info of the serving request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.5);
        here.setLatitude(39.75);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        FoxStreamerView banner = new FoxStreamerView(host, FoxSize.TMBr);
        LinearLayout root = new LinearLayout(host);
        root.addView(banner);
        host.setContentView(root);
        banner.setAdListener(listener);
        banner.loadAd(502, "user-1");
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        AdServer.Received request = StandIn.await("/index/serving", 1).get(0);
        assertTrue(request.signed);
        assertEquals("user-1", request.get("userId"));
        // md holds encoded device info; StandIn.device turns it back into JSON, where the
        // coordinates appear as strings.
        JSONObject md = StandIn.device(request.get("md"));
        assertEquals("116.5", md.getString("longitude"));
        assertEquals("39.75", md.getString("latitude"));
        StandIn.await("/imagead/report/exposure", 1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // TMBr keeps a 640:100 ratio, so a width of 640 with an unspecified height measures 100
        // pixels high.
        assertEquals(100, banner.getMeasuredHeight());

        banner.getChildAt(0).performClick();
        // Two clicks both reach the listener, yet only one click report may reach the server, as
        // the count of 1 below shows.
        banner.getChildAt(0).performClick();
        assertEquals(StandIn.get().url() + "/landing?orderId=1001", landingStarted());
        StandIn.await("/imagead/report/click", 1);
        // Lets any request still in flight arrive, so that a second click report would show up in
        // the count.
        StandIn.settle();
        assertEquals(1, StandIn.get().received("/imagead/report/click").size());
        assertEquals("[onReceiveAd, onAdExposure, onAdClick, onAdClick]", callbacks.toString());
    }

    @Test
    public void aReloadedBannerShowsEachAdInItsViewAndReportsItsClickAndADestroyedOneTakesALateAnswer() {
        FoxStreamerView banner = new FoxStreamerView(host, FoxSize.TMBr);
        host.setContentView(banner);
        banner.setAdListener(listener);
        // The banner keeps two children: child 0 shows still images and child 1 shows GIFs, and
        // only the one matching the current ad is visible.
        View image = banner.getChildAt(0);
        View gif = banner.getChildAt(1);
        banner.loadAd(503);
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, gif.getVisibility());
        gif.performClick();
        StandIn.await("/imagead/report/click", 1);

        callbacks.clear();
        banner.loadAd(502);
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, gif.getVisibility());
        image.performClick();
        // The second click report must carry the slot of the reloaded ad, 502, not that of the
        // first one.
        assertEquals("502", StandIn.await("/imagead/report/click", 2).get(1).get("slot"));

        // the host destroys the banner before the answer of its last load comes
        banner.loadAd(503);
        banner.destroy();
        // Waits for the third serving request, then settles, so that its answer reaches a
        // destroyed banner; the test passes as long as that answer causes no crash.
        StandIn.await("/index/serving", 3);
        StandIn.settle();
    }

    @Test
    public void bannerOfASlotWithoutAdStaysHidden() {
        // Built from XML attributes: fox_size "1" gives a 750:180 ratio, as the measurement below
        // shows.
        FoxStreamerView banner = new FoxStreamerView(host, Robolectric.buildAttributeSet().addAttribute(R.attr.fox_size, "1").build());
        banner.setAdListener(listener);
        banner.loadAd(599);
        StandIn.until(() -> !callbacks.isEmpty());
        assertEquals("[onFailedToReceiveAd]", callbacks.toString());
        assertEquals(View.GONE, banner.getVisibility());
        // A hidden banner still measures at its ratio: 750 wide gives 180 high.
        banner.measure(View.MeasureSpec.makeMeasureSpec(750, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(180, banner.getMeasuredHeight());
    }

    private FoxTbScreen interstitial() {
        FoxTbScreen screen = new FoxTbScreen(host);
        screen.setAdListener(listener);
        return screen;
    }

    /**
     * Waits for the exposure, which comes only after the image has loaded, and returns the dialog
     * that is now showing.
     */
    private Dialog showing() {
        StandIn.until(() -> callbacks.contains("onAdExposure"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void interstitialShowsOnceLoadedAndAClickOpensTheLandingPage() {
        FoxTbScreen screen = interstitial();
        screen.loadAd(503);
        // Loading runs asynchronously, so right after loadAd no dialog has been created yet.
        assertNull(ShadowDialog.getLatestDialog());
        Dialog dialog = showing();
        assertTrue(StandIn.await("/index/serving", 1).get(0).signed);
        StandIn.await("/imagead/report/exposure", 1);
        View gif = dialog.findViewById(R.id.image_gif);
        assertEquals(View.VISIBLE, gif.getVisibility());

        gif.performClick();
        assertEquals(StandIn.get().url() + "/landing?orderId=1002", landingStarted());
        // Clicking the ad both opens the landing page and dismisses the interstitial.
        assertFalse(dialog.isShowing());
        StandIn.await("/imagead/report/click", 1);
        assertEquals("[onReceiveAd, onAdExposure, onAdClick]", callbacks.toString());
    }

    @Test
    public void aReloadedInterstitialShowsItsImageAfterAGifAndReportsItsClick() {
        FoxTbScreen screen = interstitial();
        screen.loadAd(503);
        // This dialog is used again after the reload below, so the same dialog must swap its GIF
        // view for the image view.
        Dialog dialog = showing();
        dialog.findViewById(R.id.image_gif).performClick();
        StandIn.await("/imagead/report/click", 1);

        callbacks.clear();
        screen.loadAd(504);
        showing();
        View image = dialog.findViewById(R.id.image_content);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.image_gif).getVisibility());
        image.performClick();
        assertEquals("504", StandIn.await("/imagead/report/click", 2).get(1).get("slot"));
    }

    @Test
    public void aDestroyedInterstitialIsDismissedAndTakesNoTap() {
        FoxTbScreen screen = interstitial();
        screen.loadAd(503);
        Dialog dialog = showing();
        // destroy dismisses the dialog; the taps that follow must neither start an activity nor
        // add onAdClick to the callbacks.
        screen.destroy();
        assertFalse(dialog.isShowing());
        dialog.findViewById(R.id.image_gif).performClick();
        dialog.findViewById(R.id.image_content).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[onReceiveAd, onAdExposure]", callbacks.toString());
    }

    @Test
    public void interstitialClosesAndOfASlotWithoutAdShowsNothing() {
        FoxTbScreen screen = interstitial();
        screen.loadAd(503);
        Dialog dialog = showing();
        // The close button dismisses the dialog and reports onCloseClick, but opens no landing
        // page.
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[onReceiveAd, onAdExposure, onCloseClick]", callbacks.toString());

        callbacks.clear();
        screen.loadAd(599);
        StandIn.until(() -> !callbacks.isEmpty());
        assertEquals("[onFailedToReceiveAd]", callbacks.toString());
        // After a slot without an ad, the dismissed dialog stays hidden.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theRoundImageDrawsAnyDrawableAndTheDownloadBarHasItsHeightInAScrollingParent() {
        // wall_shape "1" is set from XML; drawing a plain ColorDrawable rather than a bitmap must
        // not fail.
        FoxCircleImageView round = new FoxCircleImageView(host, Robolectric.buildAttributeSet().addAttribute(R.attr.wall_shape, "1").build());
        round.setImageDrawable(new ColorDrawable(Color.GRAY));
        round.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        round.layout(0, 0, 96, 96);
        round.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));

        FoxDownloadProgressBar bar = new FoxDownloadProgressBar(host);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // An unspecified height, as a scrolling parent passes, still gives the bar 44 dp converted
        // to pixels at the screen's density.
        assertEquals((int) (44 * host.getResources().getDisplayMetrics().density), bar.getMeasuredHeight());
    }

    @Test
    public void theUrlHelpersPrefixASchemeRelativeAddressAndReadTheNamedParameter() {
        assertEquals("http://cdn.example/a.png", UrlUtils.withHttpPrefix("//cdn.example/a.png"));
        // The name must match whole: "slotid" is skipped and "id" gives 7.
        assertEquals("7", AdUtils.getQueryParam("https://ads.example/x?slotid=503&id=7", "id"));
    }
}
