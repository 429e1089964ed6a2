/*
 * Covers ads whose views the host or the test builds: FoxCustomerTm hands the host the ad's JSON
 * and the host calls adExposed after drawing it, and FoxInfoFeedAd is given that JSON as a
 * DataBean and bound to views with registerViewForInteraction. The json helper fetches an ad's
 * JSON through its own FoxCustomerTm and then clears the server record, so later checks see only
 * the requests of the step under test. Slot 404 answers with a plain ad, 412 with a download ad,
 * and 413 fails.
 */
package com.selbevia.midunovel.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.holder.IFoxBaseAd;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.AdServer;
import support.Callbacks;
import support.StandIn;

/** The ads the host draws itself: the custom ad (FoxCustomerTm) and the info-feed ad. */
@RunWith(RobolectricTestRunner.class)
public class SelfDrawnAdsTest extends HostAdTest {
    /** The ad's JSON, as FoxCustomerTm hands it to the host. */
    private String json(int slot) {
        // A separate Callbacks keeps the fetch's callbacks out of the test's events.
        Callbacks custom = new Callbacks();
        FoxCustomerTm ad = new FoxCustomerTm(host);
        ad.setAdListener(custom.as(FoxNsTmListener.class));
        ad.loadAd(slot);
        String json = custom.await("onReceiveAd");
        // Cleared after loading so the serving request does not show in the calling test's checks.
        StandIn.get().clear();
        return json;
    }

    @Test
    public void theCustomAdHandsItsJsonOverAndReportsExposureAndClickOnce() throws Exception {
        FoxCustomerTm ad = host.loadCustomAd(404, events.as(FoxNsTmListener.class));
        JSONObject json = new JSONObject((String) events.await("onReceiveAd"));

        AdServer.Received request = StandIn.get().received("/index/sdk/serving").get(0);
        assertTrue(request.signed);
        // The custom ad's serving request is marked with sourceType 1.
        assertEquals("1", request.get("sourceType"));
        assertEquals("Example Game", json.getString("extTitle"));
        assertEquals(server + "/landing?orderId=1001&userId=host-user-1", json.getString("activityUrl"));

        TextView item = host.drawCustomAd(ad, json.toString());
        // The host reports the exposure itself by calling adExposed after drawing the item.
        ad.adExposed();
        // Two taps on the host's item must still give one click report.
        item.performClick();
        item.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(server + "/landing?orderId=1001&userId=host-user-1", page.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        assertEquals("404", FoxBaseSPUtils.getInstance().getString(page.getStringExtra(FoxActivity.BUNDLE_KEY_FROM_AD), ""));
        once("exposure", 404);
        once("click", 404);

        events.clear();
        ad.loadAd(413);
        events.await("onFailedToReceiveAd");
        // Unlike the holders, a failed custom ad load calls onFailedToReceiveAd alone, with no
        // onError.
        assertEquals(asList("onFailedToReceiveAd"), events.names());
    }

    @Test
    public void theInfoFeedAdOpensItsPageOnATapOfItsViewsAndReportsOnce() {
        LinearLayout item = host.showInfoFeedAd(404, json(404), events.as(FoxListener.class));
        // Taps two different child views: each tells the host onAdClick, but the server gets one
        // click report in all.
        item.getChildAt(0).performClick();
        item.getChildAt(1).performClick();

        assertEquals(asList("onAdClick", "onAdClick"), events.names());
        Intent page = shadowOf(app).getNextStartedActivity();
        // This landing URL has no userId, unlike the custom ad's activityUrl.
        assertEquals(server + "/landing?orderId=1001", page.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        assertEquals("404", FoxBaseSPUtils.getInstance().getString(page.getStringExtra(FoxActivity.BUNDLE_KEY_FROM_AD), ""));
        once("click", 404);
        // A plain ad's click sends no tracking-point request; the download ad test below does
        // expect one.
        assertTrue(StandIn.get().received("/api/v1/activity/sdkBuryPoint").isEmpty());
    }

    /** The info-feed ad of json in an Activity of the host, its image tapped. */
    private static void tap(Activity activity, String json) {
        FoxInfoFeedAd ad = new FoxInfoFeedAd(activity);
        ad.setData(new Gson().fromJson(json, FoxResponseBean.DataBean.class));
        View image = new View(activity);
        // The single image view is the only tappable view, and with a null listener only the ad
        // itself reacts to the tap.
        ad.registerViewForInteraction(new LinearLayout(activity), Collections.singletonList(image), null);
        image.performClick();
    }

    @Test
    public void aDownloadAdDownloadsInTheDialogOrThroughTheLandingPage() {
        String json = json(412);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // In a FragmentActivity the download ad opens a dialog fragment tagged FoxDownloadDialog.
        tap(activity, json);
        StandIn.idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FoxDownloadDialog"));
        // the click's download event, with the ad's tracking-point fields, beside the dialog's own
        StandIn.until(() -> StandIn.get().received("/api/v1/activity/sdkBuryPoint").stream()
                .anyMatch(r -> r.body.contains("\"operateType\":\"1\"") && r.body.contains("\"dsm_id\":\"412\"")));
        // One request to /activity/redirect must arrive as well.
        StandIn.await("/activity/redirect", 1);

        // an Activity without support fragments: the APK opens in the landing page
        tap(Robolectric.buildActivity(Activity.class).setup().get(), json);
        // Without support fragments the landing page is started on the redirect URL naming the
        // APK.
        assertEquals(server + "/activity/redirect?orderId=1002&name=reader.apk", shadowOf(app).getNextStartedActivity().getStringExtra(FoxActivity.BUNDLE_KEY_URL));
    }

    @Test
    public void aTapBeforeTheAdsDataOnlyTellsTheHost() {
        Callbacks taps = new Callbacks();
        FoxInfoFeedAd ad = new FoxInfoFeedAd(host);
        ad.setAdListener(events.as(FoxListener.class));
        View image = new View(host);
        // No setData here, so the ad has no data when its view is tapped.
        ad.registerViewForInteraction(new LinearLayout(host), Collections.singletonList(image), taps.as(IFoxBaseAd.ViewForInteractionListener.class));
        image.performClick();

        // Only the interaction listener hears the tap; the ad listener gets nothing and no page
        // starts.
        assertEquals(asList("onClick"), taps.names());
        assertTrue(events.names().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
