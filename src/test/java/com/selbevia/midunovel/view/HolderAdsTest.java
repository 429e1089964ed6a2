/*
 * Loads each ad holder of the host, text link, info stream, splash and template feed, through a
 * listener backed by the shared events, puts the returned view on screen with host.addAd, and
 * checks the drawn style, the exposure and click reports and the landing page. The helpers hold
 * the shared steps: tapTwice proves the click is reported once and checks what the page's FROM_AD
 * key holds in FoxBaseSPUtils, seconds advances the main looper, and text reads a TextView. Slots
 * 405 to 411 answer with ads, while 0, 414 and 499 fail, each with onError before
 * onFailedToReceiveAd.
 */
package com.selbevia.midunovel.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.feed.FoxTempletInfoFeedBottomImageView;
import com.selbevia.midunovel.view.feed.FoxTempletInfoFeedGroupImageView;
import com.selbevia.midunovel.view.feed.FoxTempletInfoFeedLeftImageView;
import com.selbevia.midunovel.view.feed.IFoxTempletInfoFeedAd;
import com.selbevia.midunovel.view.holder.FoxInfoAd;
import com.selbevia.midunovel.view.holder.FoxNativeInfoHolder;
import com.selbevia.midunovel.view.holder.FoxNativeSplashHolder;
import com.selbevia.midunovel.view.holder.FoxSplashAd;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolder;
import com.selbevia.midunovel.view.holder.FoxTextLintAd;
import com.selbevia.midunovel.view.interfaces.FoxTextLinkHolder;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.AdServer;
import support.Callbacks;
import support.StandIn;

/**
 * The host's holders load the text-link, info-stream, splash and template feed
 * ads and hand over views that draw them.
 */
@RunWith(RobolectricTestRunner.class)
public class HolderAdsTest extends HostAdTest {
    /** Taps view twice: the landing page it opens, after checking the click was reported once and the slot stored. */
    private Intent tapTwice(View view, int slot, String stored) {
        // The second tap is there so that once can prove the click is reported to the server only
        // one time.
        view.performClick();
        view.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        // The Intent carries a key, not the slot itself; the value stored under that key in
        // FoxBaseSPUtils must equal stored, which is the slot as text, or "" for the splash ad.
        assertEquals(stored, FoxBaseSPUtils.getInstance().getString(page.getStringExtra(FoxActivity.BUNDLE_KEY_FROM_AD), ""));
        once("click", slot);
        return page;
    }

    /**
     * Advances the main looper count seconds, one idleFor call per second; the splash test uses it
     * to move the countdown by whole seconds.
     */
    private static void seconds(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theTextLinkAdShowsItsTextAndOpensItsPage() {
        // This overload passes a user id, which then appears in the landing URL checked below.
        host.textLinkHolder.loadInfoAd(host, 405, "host-user-1", events.as(FoxTextLinkHolder.LoadInfoAdListener.class));
        FoxTextLintAd ad = events.await("infoAdSuccess");
        View view = ad.getView();
        host.addAd(view);

        AdServer.Received request = StandIn.get().received("/index/sdk/serving").get(0);
        assertTrue(request.signed);
        assertEquals("1", request.get("isSupportApk"));
        // Title and description are drawn cut short with "..." appended: five characters of the
        // title and nine of the description in this ad.
        assertEquals("Examp...", text(view, R.id.tv_text_link_title));
        assertEquals("Install a...", text(view, R.id.tv_text_link_desc));
        assertTrue(view.findViewById(R.id.iv_red_point).isShown());
        assertTrue(view.findViewById(R.id.iv_plush_image).isShown());
        assertEquals(1, ad.getType());
        // actualInteractiveTypes is a comma-terminated list, so the two types 1 and 2 read "1,2,".
        assertEquals("1,2,", once("exposure", 405).get("actualInteractiveTypes"));

        Intent page = tapTwice(view, 405, "405");
        assertEquals(server + "/landing?orderId=1001&userId=host-user-1", page.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        // The red point is shown until the ad is tapped, then hidden.
        assertFalse(view.findViewById(R.id.iv_red_point).isShown());

        events.clear();
        // Slot 0 fails without a wait: both onError and onFailedToReceiveAd are recorded, in that
        // order, by the time loadInfoAd returns.
        host.textLinkHolder.loadInfoAd(0, events.as(FoxTextLinkHolder.LoadInfoAdListener.class));
        assertEquals(asList("onError", "onFailedToReceiveAd"), events.names());
    }

    @Test
    public void aTextLinkViewFilledAgainShowsAndReportsOnlyTheNewAd() {
        FoxTextLinkView view = new FoxTextLinkView(host);
        // The first pass gives the ad a title and the second gives none, so the view must end with
        // an empty title instead of keeping "Game".
        for (String title : new String[]{"\"extTitle\":\"Game\",", ""}) {
            FoxResponseBean.DataBean data = new Gson().fromJson("{" + title + "\"theoryInteractiveTypes\":[1],\"reportExposureUrl\":\""
                    + server + "/feed/report/exposure?slot=405\"}", FoxResponseBean.DataBean.class);
            // setData then dealViewUI fills the view as a new ad; each pass is a separate ad and
            // so needs its own exposure report.
            view.setData(data);
            view.dealViewUI(data);
        }
        assertEquals("", text(view, R.id.tv_text_link_title));
        StandIn.until(() -> reports("exposure", 405).size() == 2);
        // Each report carries only its own ad's type list, "1,", with no types carried over from
        // the earlier fill.
        assertEquals(asList("1,", "1,"), reports("exposure", 405).stream().map(r -> r.get("actualInteractiveTypes")).collect(Collectors.toList()));
    }

    @Test
    public void eachOfTwoLoadsMadeBeforeTheFirstAnswerGetsItsOwnAd() {
        // Two Callbacks per holder, one per load, so the two overlapping loads can be told apart.
        Callbacks[] text = {new Callbacks(), new Callbacks()}, stream = {new Callbacks(), new Callbacks()}, splash = {new Callbacks(), new Callbacks()};
        for (int i = 0; i < 2; i++) {
            host.textLinkHolder.loadInfoAd(host, 405, text[i].as(FoxTextLinkHolder.LoadInfoAdListener.class));
            host.infoStreamHolder.loadInfoAd(host, 406 + i, stream[i].as(FoxNativeInfoHolder.LoadInfoAdListener.class));
            host.splashHolder.loadSplashAd(408, splash[i].as(FoxNativeSplashHolder.LoadSplashAdListener.class));
        }
        // Both loads start before the first answer arrives, yet each listener must receive a
        // different ad object.
        assertNotSame(text[0].await("infoAdSuccess"), text[1].await("infoAdSuccess"));
        assertNotSame(stream[0].await("infoAdSuccess"), stream[1].await("infoAdSuccess"));
        assertNotSame(splash[0].await("splashAdSuccess"), splash[1].await("splashAdSuccess"));
    }

    @Test
    public void theInfoStreamAdDrawsItsStyleOpensItsPageAndHandsItMessages() {
        host.infoStreamHolder.loadInfoAd(host, 406, events.as(FoxNativeInfoHolder.LoadInfoAdListener.class));
        View view = ((FoxInfoAd) events.await("infoAdSuccess")).getView();
        host.addAd(view);
        events.await("onAdExposure");

        // Slot 406 draws the right-image style, so the bottom layout stays hidden.
        assertTrue(view.findViewById(R.id.imageRight).isShown());
        assertFalse(view.findViewById(R.id.linBootom).isShown());
        assertEquals("Example Game: install and open it to get the reward", text(view, R.id.tvRightTitle));
        once("exposure", 406);
        Intent page = tapTwice(view, 406, "406");

        // the page opens and tells the ad; the host's message reaches the page
        FoxActivity landing = Robolectric.buildActivity(FoxActivity.class, page).setup().get();
        // The holder's message to the open landing page becomes a JavaScript call loaded into the
        // page's WebView; its last loaded URL shows the exact call.
        host.infoStreamHolder.sendMessage(1, "hello");
        WebView web = ((FoxBrowserLayout) landing.findViewById(R.id.tm_common_web_browser_layout)).getWebView();
        assertEquals("javascript:sdkPlayVideoCallBack(1,\"hello\")", shadowOf(web).getLastLoadedUrl());

        events.clear();
        // This overload takes no user id.
        host.infoStreamHolder.loadInfoAd(407, events.as(FoxNativeInfoHolder.LoadInfoAdListener.class));
        view = ((FoxInfoAd) events.await("infoAdSuccess")).getView();
        host.addAd(view);
        events.await("onAdExposure");
        // Slot 407 draws the bottom GIF style, the reverse of 406's layout.
        assertTrue(view.findViewById(R.id.gifBottom).isShown());
        assertFalse(view.findViewById(R.id.reRight).isShown());

        events.clear();
        host.infoStreamHolder.loadInfoAd(414, events.as(FoxNativeInfoHolder.LoadInfoAdListener.class));
        events.await("onFailedToReceiveAd");
        // Slot 414 fails with onError first, then onFailedToReceiveAd.
        assertEquals(asList("onError", "onFailedToReceiveAd"), events.names());
    }

    @Test
    public void theSplashAdShowsItsImageCountsDownAndOpensItsPage() {
        host.splashHolder.loadSplashAd(408, "host-user-1", events.as(FoxNativeSplashHolder.LoadSplashAdListener.class));
        FoxNewShView view = (FoxNewShView) ((FoxSplashAd) events.await("splashAdSuccess")).getView();
        host.addAd(view);
        events.await("onAdExposure");

        assertTrue(view.findViewById(R.id.fox_splash_image).isShown());
        assertTrue(view.findViewById(R.id.fox_splash_ad).isShown());
        // The countdown starts at 5 and reads 3 after two seconds; onTimeOut comes only once five
        // seconds have passed in all.
        assertEquals("5 跳过", text(view, R.id.fox_splash_time));
        once("exposure", 408);
        seconds(2);
        assertEquals("3 跳过", text(view, R.id.fox_splash_time));
        assertFalse(events.has("onTimeOut"));
        seconds(3);
        assertTrue(events.has("onTimeOut"));

        // The splash ad stores an empty value under its FROM_AD key, unlike the info ads that
        // store their slot.
        Intent page = tapTwice(view.findViewById(R.id.fox_splash_image), 408, "");
        assertEquals(server + "/landing?orderId=1001&userId=host-user-1", page.getStringExtra(FoxActivity.BUNDLE_KEY_URL));
        // The countdown label doubles as the skip control: tapping it calls onCloseClick.
        view.findViewById(R.id.fox_splash_time).performClick();
        assertTrue(events.has("onCloseClick"));

        events.clear();
        host.splashHolder.loadSplashAd(499, events.as(FoxNativeSplashHolder.LoadSplashAdListener.class));
        events.await("onFailedToReceiveAd");
        assertEquals(asList("onError", "onFailedToReceiveAd"), events.names());
    }

    @Test
    public void theTemplateFeedAdIsDrawnByTheViewOfItsTemplate() {
        // Slots 409, 410 and 411 answer with the three templates, which must map in this order to
        // these view classes.
        Class<?>[] views = {FoxTempletInfoFeedLeftImageView.class, FoxTempletInfoFeedBottomImageView.class, FoxTempletInfoFeedGroupImageView.class};
        List<IFoxTempletInfoFeedAd> first = null;
        for (int i = 0; i < 3; i++) {
            events.clear();
            // Clearing the server record each round makes get(0) below the serving request of this
            // round.
            StandIn.get().clear();
            host.templetHolder.loadInfoAd(host, 409 + i, events.as(FoxTempletInfoFeedHolder.LoadInfoAdListener.class));
            List<IFoxTempletInfoFeedAd> ads = events.await("infoAdSuccess");
            // The first round's list is kept to check at the end that later loads did not change
            // it.
            first = first == null ? ads : first;
            View view = ads.get(0).getView();
            host.addAd(view);
            events.await("onAdExposure");
            assertEquals(views[i], view.getClass());
            // Template requests are marked with specTemplateFlag 1.
            assertEquals("1", StandIn.get().received("/index/sdk/serving").get(0).get("specTemplateFlag"));
            once("exposure", 409 + i);
            tapTwice(view, 409 + i, String.valueOf(409 + i));
        }
        // the group's three images: one exposure
        assertEquals(asList("infoAdSuccess", "onAdExposure", "onAdClick", "onAdClick"), events.names());
        // the first load's list still holds its own ad
        assertEquals(asList(views[0]), first.stream().map(ad -> ad.getView().getClass()).collect(Collectors.toList()));

        events.clear();
        host.templetHolder.loadInfoAd(414, events.as(FoxTempletInfoFeedHolder.LoadInfoAdListener.class));
        // The failing template load hands its error code "1004" to onError.
        assertEquals("1004", events.await("onError"));
    }

    @Test
    public void theGroupViewReportsItsThreeImagesOnce() {
        FoxTempletInfoFeedGroupImageView view = new FoxTempletInfoFeedGroupImageView(host);
        view.setListener(events.as(FoxTempletInfoFeedHolder.LoadInfoAdListener.class));
        FoxResponseBean.DataBean data = new FoxResponseBean.DataBean();
        data.setImageUrlList(asList(server + "/feed/ad.png", server + "/feed/ad2.png", server + "/feed/ad3.png"));
        view.setData(data);
        host.addAd(view);
        int[] images = {R.id.iv_info_feed01, R.id.iv_info_feed02, R.id.iv_info_feed03};
        // Waits until all three image views have a drawable, then the listener must have heard a
        // single exposure for the whole group.
        StandIn.until(() -> Arrays.stream(images).allMatch(id -> ((ImageView) view.findViewById(id)).getDrawable() != null));
        assertEquals(asList("onAdExposure"), events.names());
    }
}
