/*
 * Covers the web ad's life in a host Activity: the signed request to /index/serving and the page
 * each dialog loads. It also covers the bridge calls that open and close the reward and prize
 * layers, and Back, hide and destroy unwinding those layers. Finally it checks the page's size in
 * each orientation. Calls from the page enter through pageCalls, which hands the bridge's return
 * URL to the page's WebViewClient; messages to the page are read from its last evaluated
 * JavaScript. The AdCallBack proxy records method names, so each test compares the callback order.
 */
package com.selbevia.midunovel.nativead;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.foxhost.HostActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import support.StandIn;

/** The web ad (nativead): the host's Activity creates it; the SDK asks the stand-in and shows its page. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * The slot that loads successfully here; AdDownloadTest uses it too.
     */
    static final String SLOT = "example-web-slot";

    final List<String> events = new ArrayList<>();
    /**
     * A dynamic proxy implements every AdCallBack method by appending that method's name to events
     * and returning null.
     */
    final AdCallBack callBack = (AdCallBack) Proxy.newProxyInstance(AdCallBack.class.getClassLoader(),
            new Class<?>[]{AdCallBack.class}, (proxy, method, args) -> { events.add(method.getName()); return null; });
    HostActivity host;
    String server;

    @Before
    public void setUp() {
        server = StandIn.get().url();
        StandIn.startSdk();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    Ad load(String slot, boolean embedded) {
        host.showWebAd(slot, embedded, callBack);
        // Loading ends at one of the two result callbacks; waiting for either lets the failure
        // test use the same helper.
        StandIn.until(() -> events.contains("onReceiveAd") || events.contains("onFailedToReceiveAd"));
        return host.webAd;
    }

    /** What the bridge script hands over when the page calls WebViewJavascriptBridge.callHandler(name, data). */
    static void pageCalls(AdWebView page, String name, String data) {
        // pageCalls(page, "modalShow", "{}") builds [{"handlerName":"modalShow","data":{}}]. data
        // is inserted unquoted, so it must already be JSON.
        String queue = "[{\"handlerName\":\"" + name + "\",\"data\":" + data + "}]";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "yy://return/_fetchQueue/" + Uri.encode(queue));
    }

    static String evaluated(AdWebView page) {
        // Only the last evaluated script is kept, so a check sees only the latest message sent to
        // the page.
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void theDialogAdIsRequestedSignedAndShowsItsPageReportingOnce() throws Exception {
        Ad ad = load(SLOT, false);

        AdServer.Received request = StandIn.await("/index/serving", 1).get(0);
        assertTrue(request.signed);
        // host-user-1 is the host's user id; it is sent in the request and appended to the page
        // URL.
        assertEquals("host-user-1", request.get("userId"));
        // A dialog ad calls onActivityShow right after onReceiveAd; the embedded ad makes no such
        // call.
        assertEquals(asList("onReceiveAd", "onActivityShow"), events);
        AdWebView page = ad.getActivityWebView();
        assertEquals(server + "/nativead/activity?slot=" + SLOT + "&userId=host-user-1", shadowOf(page).getLastLoadedUrl());
        // The activity dialog is a view added straight to the host's decor view, not a separate
        // window.
        assertSame(host.getWindow().getDecorView(), ad.getActivityDialog().getParent());
        assertSame(page, ad.getActivityDialog().findViewById(R.id.ad_webView));

        // shown again, the page loads: the bridge goes in and the exposure is reported
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // Shown again after the page has loaded, the ad injects the bridge script and reports the
        // click and the exposure.
        ad.show();
        StandIn.idle();
        assertTrue(evaluated(page).contains("window.WebViewJavascriptBridge = {"));
        StandIn.await("/nativead/report/click", 1);
        StandIn.await("/nativead/report/exposure", 1);
        // Settling before counting shows that each report went out once, not once per show or
        // load.
        StandIn.settle();
        assertEquals(1, StandIn.get().received("/nativead/report/click").size());
        assertEquals(1, StandIn.get().received("/nativead/report/exposure").size());

        // the ad's life is reported as bury points: init, then each show
        List<String> reported = new ArrayList<>();
        for (AdServer.Received r : StandIn.await("/api/v1/activity/sdkBuryPoint", 3)) {
            JSONObject json = new JSONObject(r.body).getJSONObject("json");
            // Other bury points share this path; only this slot's are kept.
            if (SLOT.equals(json.optString("slot_id"))) {
                reported.add(json.getString("event"));
            }
        }
        // One init at load, then a show for load's own show and another for ad.show().
        assertEquals(asList("init", "show", "show"), reported);
    }

    @Test
    public void thePageOpensTheRewardAndPrizeDialogsAndBackStepsBackThroughThem() {
        Ad ad = load(SLOT, false);
        AdWebView page = ad.getActivityWebView();

        pageCalls(page, "modalShow", "{\"url\":\"" + server + "/nativead/more\"}");
        // The url in modalShow's data is what the reward web view loads.
        assertEquals(server + "/nativead/more", shadowOf(ad.getRewardWebView()).getLastLoadedUrl());
        pageCalls(ad.getRewardWebView(), "rewardClose", "{}");
        pageCalls(page, "modalShow", "{}");
        pageCalls(page, "myPrize", "{\"url\":\"" + server + "/nativead/prize\"}");
        assertEquals(server + "/nativead/prize", shadowOf(((AdMyPrizeDialog) ad.getMyPrizeDialog()).getAdWebView()).getLastLoadedUrl());
        assertEquals(asList("onReceiveAd", "onActivityShow", "onRewardShow", "onRewardClose", "onRewardShow", "onPrizeShow"), events);
        events.clear();

        // Back closes the topmost layer first: the prize, then the reward, whose closing also
        // sends moreBenefits to the page.
        host.onBackPressed();
        assertEquals(asList("onPrizeClose"), events);
        host.onBackPressed();
        assertEquals(asList("onPrizeClose", "onRewardClose"), events);
        assertTrue(evaluated(page).contains("\"handlerName\":\"moreBenefits\""));
        // the page's own modal, which opened the rewards, is closed next
        host.onBackPressed();
        assertTrue(evaluated(page).contains("\"handlerName\":\"closeH5Modal\""));
        // Closing the page's modal leaves the activity dialog showing.
        assertTrue(ad.getActivityDialog().isShow());
        host.onBackPressed();
        assertEquals(asList("onPrizeClose", "onRewardClose", "onActivityClose"), events);
        // Closing the activity dialog blanks its page with about:blank. The host keeps running
        // until the next Back, which the ad no longer handles.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertFalse(host.isFinishing());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aLandingPageOpensInTheActivityPageAndBackReturnsToIt() {
        Ad ad = load(SLOT, false);
        AdWebView page = ad.getActivityWebView();
        String activityUrl = shadowOf(page).getLastLoadedUrl();
        // The page's history must hold the activity URL for goBack to return to it.
        shadowOf(page).pushEntryToHistory(activityUrl);
        pageCalls(page, "modalShow", "{}");
        // Closes the rewards opened just before, leaving only the page's modal.
        host.onBackPressed();
        pageCalls(page, "jump2Land", "{\"url\":\"" + server + "/nativead/prize\"}");
        shadowOf(page).pushEntryToHistory(server + "/nativead/prize");
        // jump2Land loads the landing URL in the activity page itself; the pushed entry mirrors
        // what a real load adds to history.
        assertTrue(ad.isLandPageShow());

        // Back steps back in the page while a landing page is on, not closing the page's modal
        host.onBackPressed();
        // While the landing page is up, Back becomes one goBack on the page.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // A finished load of the activity URL ends the landing state; only then does Back close
        // the modal again.
        shadowOf(page).getWebViewClient().onPageFinished(page, activityUrl);
        assertFalse(ad.isLandPageShow());
        host.onBackPressed();
        assertTrue(evaluated(page).contains("closeH5Modal"));
    }

    @Test
    public void hideAndDestroyCloseEveryLayer() {
        Ad ad = load(SLOT, false);
        AdWebView page = ad.getActivityWebView();
        pageCalls(page, "modalShow", "{}");
        pageCalls(page, "myPrize", "{\"url\":\"" + server + "/nativead/prize\"}");
        events.clear();

        ad.hide();
        // hide closes the layers in this order, the prize last, while Back starts with the prize.
        assertEquals(asList("onRewardClose", "onActivityClose", "onPrizeClose"), events);
        ad.show();
        pageCalls(page, "modalShow", "{}");
        pageCalls(page, "myPrize", "{\"url\":\"" + server + "/nativead/prize\"}");
        events.clear();

        host.finish();
        Robolectric.buildActivity(HostActivity.class).get();
        // destroy, after the host has finished, still closes every layer and destroys the page.
        // The decor view is left with one child and no ad views.
        ad.destroy();
        assertTrue(events.containsAll(asList("onActivityClose", "onRewardClose", "onPrizeClose")));
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertEquals(1, ((ViewGroup) host.getWindow().getDecorView()).getChildCount());
    }

    @Test
    public void theEmbeddedAdShowsItsPageInTheHostsFrame() {
        Ad ad = load(SLOT, true);
        AdWebView page = ad.getInsertWebView();

        // Embedded, the ad has no activity dialog and makes no onActivityShow call; the page sits
        // in the host's own layout.
        assertNull(ad.getActivityDialog());
        assertEquals(asList("onReceiveAd"), events);
        assertEquals(server + "/nativead/activity?slot=" + SLOT + "&userId=host-user-1", shadowOf(page).getLastLoadedUrl());
        FrameLayout frame = (FrameLayout) page.getParent();
        // From the page to its frame, then two more levels up to the content view: the frame is
        // not added to the content view directly.
        assertSame(host.findViewById(android.R.id.content), frame.getParent().getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);

        // closing the rewards tells the embedded page to refresh and to close its modal
        pageCalls(page, "modalShow", "{}");
        // Back closes the rewards, and the embedded page is told to close its modal.
        host.onBackPressed();
        assertTrue(evaluated(page).contains("\"handlerName\":\"closeH5Modal\""));
        assertEquals(asList("onReceiveAd", "onRewardShow", "onRewardClose"), events);
    }

    @Test
    public void anAnswerThatIsNoSdkAdAndAnAppWithoutKeysFailToLoad() {
        Ad ad = load("example-other-slot", false);
        assertEquals(asList("onFailedToReceiveAd"), events);
        // The dialog exists but is never shown when the answer is not an SDK ad.
        assertFalse(ad.getActivityDialog().isShow());

        events.clear();
        load("example-unknown-slot", false);
        assertEquals(asList("onFailedToReceiveAd"), events);

        events.clear();
        // Cleared, so the final check sees only requests from the keyless load.
        StandIn.get().clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        load(SLOT, false);
        assertEquals(asList("onFailedToReceiveAd"), events);
        StandIn.settle();
        // Without keys the load fails before any request is sent.
        assertTrue(StandIn.get().received("/index/serving").isEmpty());
    }

    @Test
    public void thePageFitsThePortraitScreenBelowTheStatusBar() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) load(SLOT, false).getActivityWebView().getLayoutParams();
        // Robolectric's default portrait screen is 320 by 470. The page takes the full width and
        // the height below the 24 px top margin: 470 − 24 = 446.
        assertEquals(320, params.width);
        assertEquals(470 - 24, params.height);
        assertEquals(24, params.topMargin);
        assertEquals(Gravity.TOP, params.gravity);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeThePageKeepsAPortraitShapeInTheMiddle() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) load(SLOT, false).getActivityWebView().getLayoutParams();
        // In landscape the screen is 470 wide and 320 high. The height is 320 − 24 = 296, and the
        // width keeps the portrait ratio: 320 / (470 / 320) = 320 / 1.46875 ≈ 217.9, cast to 217,
        // centred horizontally.
        assertEquals(320 - 24, params.height);
        assertEquals((int) (320 / (470 / 320f)), params.width);
        assertEquals(Gravity.CENTER_HORIZONTAL, params.gravity);
    }
}
