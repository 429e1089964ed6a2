/*
 * Opens each web screen on a FragmentActivity host, or LandActivity on its own, then plays the
 * page's side through the bridge object each WebView registers under "TAHandler" and checks what
 * comes back: JavaScript calls loaded into the page, notifications, started Activities and files
 * on disk. Downloads are started from the page with the JSON that download builds and followed
 * with untilTold, which records each passing state into seen so progress calls and notifications
 * can be asserted afterwards. StandIn.install marks the app installed, and the screen learns of it
 * either from the host pausing and resuming or from an ACTION_PACKAGE_ADDED broadcast.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import support.StandIn;

/**
 * The web screens FoxVideoDialog, LandActivity, FoxWebViewDialog and WebDialogFragment: the page shows,
 * the page's download fetches, installs and opens the app, the page's calls and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private Application app;
    private ActivityController<FragmentActivity> host;
    private NotificationManager notifications;
    private String page;
    private String apkUrl;
    /**
     * States untilTold observed, in order; seen(part) searches their joined text, so a state needs
     * to have appeared only once.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        app = StandIn.startSdk();
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Page and APK share the query screen=video; the failing download test swaps in
        // screen=land for the APK and expects the download to fail.
        page = StandIn.get().url() + "/screens/page?screen=video";
        apkUrl = StandIn.get().url() + "/screens/app.apk?screen=video";
    }

    private String download(String url, String packageName) {
        // needDownloadProgress is true, and the tests expect downloadProgress calls on the page
        // because of it.
        return "{\"url\":\"" + url + "\",\"packageName\":\"" + packageName + "\",\"applicationName\":\"Example Video\",\"needDownloadProgress\":true}";
    }

    private static Bundle args(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        // The ua value ends up appended to the WebView's user agent after a semicolon, as the
        // dialog fragment test checks.
        args.putString("ua", "host-mark");
        return args;
    }

    private FragmentManager fragments() {
        return host.get().getSupportFragmentManager();
    }

    /** The video dialog as a host shows it. */
    private FoxVideoDialog videoDialog(FoxVideoDialog.OnDialogMessage onMessage) {
        FoxVideoDialog dialog = FoxVideoDialog.newInstance(args(page)).setOnMessageListener(onMessage);
        // Showing and then idling lets the fragment create its view and WebView before getView is
        // used.
        dialog.showAllowingStateLoss(fragments(), "dialog");
        StandIn.idle();
        return dialog;
    }

    private FoxWebViewDialog webDialog() {
        FoxWebViewDialog dialog = FoxWebViewDialog.newInstance(args(page));
        dialog.showAllowingStateLoss(fragments(), "dialog");
        StandIn.idle();
        return dialog;
    }

    private WebDialogFragment dialogFragment(WebDialogFragment.OnWebCloseListener onClose) {
        WebDialogFragment dialog = WebDialogFragment.newInstance(args(page)).setCloseListener(onClose);
        dialog.showWithStateLoss(fragments(), "dialog");
        StandIn.idle();
        return dialog;
    }

    private static WebView web(DialogFragment dialog) {
        // All three dialogs give their WebView the id R.id.webView.
        return dialog.getView().findViewById(R.id.webView);
    }

    private static <T> T handler(DialogFragment dialog) {
        // The unchecked cast takes the type of the assignment target, so asking for the wrong
        // bridge type fails with ClassCastException where the result is assigned.
        return (T) shadowOf(web(dialog)).getJavascriptInterface("TAHandler");
    }

    private String told(DialogFragment dialog) {
        // The last loaded URL is either the page itself or the most recent javascript: call made
        // on it.
        return shadowOf(web(dialog)).getLastLoadedUrl();
    }

    /** Runs the looper until the page is told last, noting what the page and notification 1 show. */
    private void untilTold(final DialogFragment dialog, final String last) {
        StandIn.watch(() -> {
            Notification progress = shadowOf(notifications).getNotification(1);
            // Each state is the last loaded URL plus, while notification 1 exists, its progress
            // value.
            return told(dialog) + (progress == null ? "" : " / notification " + progress.extras.getInt(Notification.EXTRA_PROGRESS));
        }, seen::add, () -> last.equals(told(dialog)));
    }

    private boolean seen(String part) {
        return seen.toString().contains(part);
    }

    private File apk(String suffix) {
        // The download is saved in the "tm" download folder under the MD5 of the APK URL plus a
        // suffix; the finished file is expected with "tm.apk" appended.
        return new File(FoxBaseCommonUtils.getDownLoadPath("tm"), FoxBaseEncryptUtils.encryptMD5ToString(apkUrl) + suffix);
    }

    private static void back(DialogFragment dialog) {
        // Dispatches a full Back press, down then up, then idles so any dismissal or page call has
        // run before the caller asserts.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StandIn.idle();
    }

    @Test
    public void theVideoDialogShowsItsPageFullScreenDownloadsWithNotificationsInstallsThenOpensTheApp() {
        FoxVideoDialog dialog = videoDialog(null);
        assertEquals(page, told(dialog));
        assertTrue(dialog.getDialog().isShowing());
        // The video dialog's window is full screen: both width and height are MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().height);

        FoxVideoDialog.TAHandler handler = handler(dialog);
        handler.download(download(apkUrl, "com.example.video"));
        // The video dialog ends a download with downloadSuccess, whereas the other two screens end
        // with installApp.
        untilTold(dialog, "javascript:downloadSuccess()");
        assertTrue(seen.toString(), seen("javascript:downloadProgress("));
        assertTrue(seen.toString(), seen(" / notification "));
        assertTrue(apk("tm.apk").exists());
        // The finished APK is handed to the installer by its package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        StandIn.install("com.example.video");
        // Pausing and resuming the host is what makes the video dialog notice the install and tell
        // the page installSuccess.
        host.pause().resume();
        assertEquals("javascript:installSuccess()", told(dialog));
        // Asking to download an app that is now installed starts the app instead of fetching
        // again, and notification 0 tells the user it is installed.
        handler.download(download(apkUrl, "com.example.video"));
        StandIn.idle();
        assertEquals("com.example.video", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("应用已安装完毕,快打开领奖吧!", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aFailedDownloadTellsThePageAndAnAppNotInstalledGetsNoInstalledNotice() {
        FoxVideoDialog dialog = videoDialog(null);
        String missing = StandIn.get().url() + "/screens/app.apk?screen=land";
        ((FoxVideoDialog.TAHandler) handler(dialog)).download(download(missing, "com.example.video"));
        StandIn.until(() -> "javascript:downloadFail()".equals(told(dialog)));
        // After the failure there is no installed notice, no installer start and no APK file for
        // the failed URL.
        assertNull(shadowOf(notifications).getNotification(0));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(FoxBaseCommonUtils.getDownLoadPath("tm"), FoxBaseEncryptUtils.encryptMD5ToString(missing) + ".apk").exists());
    }

    @Test
    public void theVideoDialogsPageGoesBackClosesWithItsMessageAndOpensALandingPage() {
        List<String> messages = new ArrayList<>();
        FoxVideoDialog dialog = videoDialog(messages::add);
        // Two history entries, so the first Back goes back in the page instead of closing.
        shadowOf(web(dialog)).pushEntryToHistory(page);
        shadowOf(web(dialog)).pushEntryToHistory(page + "&step=2");
        back(dialog);
        assertEquals(1, shadowOf(web(dialog)).getGoBackInvocations());
        back(dialog);
        // A second Back leaves the video dialog open; the page's closeWebView call below is what
        // closes it.
        assertTrue(dialog.getDialog().isShowing());

        FoxVideoDialog.TAHandler handler = handler(dialog);
        // toLandingPage starts LandActivity with the URL under its BUNDLE_KEY_URL.
        handler.toLandingPage(StandIn.get().url() + "/screens/page?screen=land");
        StandIn.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LandActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(StandIn.get().url() + "/screens/page?screen=land", started.getStringExtra(LandActivity.BUNDLE_KEY_URL));

        // closeWebView passes its argument to the OnDialogMessage listener and removes the
        // fragment.
        handler.closeWebView("watched");
        StandIn.idle();
        assertEquals("[watched]", messages.toString());
        assertNull(fragments().findFragmentByTag("dialog"));
    }

    @Test
    public void aPageOfAnotherHostThatTheDialogsReachGetsNoDownloadOrPageFromTheirBridges() {
        String other = "http://other.example/page";
        FoxVideoDialog video = videoDialog(null);
        FoxWebViewDialog web = webDialog();
        WebDialogFragment fragment = dialogFragment(null);
        for (DialogFragment dialog : new DialogFragment[]{video, web, fragment}) {
            // Tells each WebView's client that the page moved to the other host, as a navigation
            // there would.
            shadowOf(web(dialog)).getWebViewClient().onPageStarted(web(dialog), other, null);
        }
        ((FoxVideoDialog.TAHandler) handler(video)).download(download(apkUrl, "com.example.video"));
        ((FoxVideoDialog.TAHandler) handler(video)).toLandingPage(other);
        ((FoxWebViewDialog.TAHandler) handler(web)).download(download(apkUrl, "com.example.video"));
        ((FoxWebViewDialog.TAHandler) handler(web)).toNewWebView(other, 0);
        ((WebDialogFragment.JsBridge) handler(fragment)).download(download(apkUrl, "com.example.video"));
        ((WebDialogFragment.JsBridge) handler(fragment)).toLandingPage(other);
        StandIn.settle();
        // None of the six bridge calls fetched the APK or started an Activity, and all three
        // dialogs are still added.
        assertTrue(StandIn.get().received("/screens/app.apk").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(3, fragments().getFragments().size());
    }

    @Test
    public void theLandingActivityShowsThePageWithItsProgressBarAndTitleBackWalksTheHistoryThenCloses() {
        String url = StandIn.get().url() + "/screens/page?screen=land";
        LandActivity activity = Robolectric.buildActivity(LandActivity.class,
                new Intent(app, LandActivity.class).putExtra(LandActivity.BUNDLE_KEY_URL, url)).setup().get();
        FrameLayout frame = activity.findViewById(R.id.fragmentLayout);
        // the progress bar is drawn above the page
        WebView web = (WebView) frame.getChildAt(0);
        ProgressBar bar = (ProgressBar) frame.getChildAt(1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Progress below 100 shows the bar with that value; at 100 the bar is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // After the page finishes, the title bar shows its title cut to seven characters plus
        // "...".
        assertEquals(web.getTitle().substring(0, 7) + "...", ((TextView) activity.findViewById(R.id.browser_controller_title)).getText().toString());

        // The custom-scheme link is handed to the system as ACTION_VIEW and kept out of the
        // WebView, while an http link on the page's server is left to the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/chat"));
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("weixin://dl/chat"), link.getData());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "&step=2"));

        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "&step=2");
        // The on-screen back button walks the history once and leaves the activity open; the
        // hardware Back key after it finishes the activity.
        activity.findViewById(R.id.browser_controller_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWebDialogShowsItsPageDownloadsInstallsOpensTheAppAndItsCloseButtonDismisses() {
        FoxWebViewDialog dialog = webDialog();
        assertEquals(page, told(dialog));
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.top).getVisibility());
        // The web dialog shows its top bar and the centre GIF.
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.fox_image_main_gif_center).getVisibility());

        FoxWebViewDialog.TAHandler handler = handler(dialog);
        handler.download(download(apkUrl, "com.example.video"));
        // This dialog ends a download with installApp rather than downloadSuccess.
        untilTold(dialog, "javascript:installApp()");
        assertTrue(seen.toString(), seen("javascript:downloadProgress("));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        StandIn.install("com.example.video");
        // The web dialog learns of the install from the ACTION_PACKAGE_ADDED broadcast and tells
        // the page openApp.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.video")));
        StandIn.idle();
        assertEquals("javascript:openApp()", told(dialog));
        handler.download(download(apkUrl, "com.example.video"));
        StandIn.idle();
        assertEquals("com.example.video", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The close button dismisses the dialog, removing its fragment.
        dialog.getView().findViewById(R.id.browser_controller_close).performClick();
        StandIn.idle();
        assertNull(fragments().findFragmentByTag("dialog"));
    }

    @Test
    public void theDialogFragmentShowsItsPageDownloadsWithNotificationsAndThePageClosesIt() {
        List<String> closed = new ArrayList<>();
        WebDialogFragment dialog = dialogFragment(closed::add);
        assertEquals(page, told(dialog));
        // The ua argument is added to the WebView's user agent after a semicolon.
        assertTrue(web(dialog).getSettings().getUserAgentString().endsWith(";host-mark"));

        WebDialogFragment.JsBridge bridge = handler(dialog);
        bridge.download(download(apkUrl, "com.example.video"));
        untilTold(dialog, "javascript:installApp()");
        assertTrue(seen.toString(), seen("javascript:downloadProgress("));
        assertTrue(seen.toString(), seen(" / notification "));
        // Once the download is done the progress notification 1 is gone and notification 0 prompts
        // to install.
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals("立即安装", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        StandIn.install("com.example.video");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.video")));
        StandIn.idle();
        assertEquals("javascript:openApp()", told(dialog));

        // closeWebView passes "done" to the close listener and removes the fragment.
        bridge.closeWebView("done");
        StandIn.idle();
        assertEquals("[done]", closed.toString());
        assertNull(fragments().findFragmentByTag("dialog"));
    }

    @Test
    public void backWalksThePageHistoryThenAsksThePageOnceItsVideoStartedElseCloses() {
        // WebDialogFragment and FoxWebViewDialog share the same Back rules, so one loop checks
        // both.
        for (DialogFragment dialog : new DialogFragment[]{dialogFragment(null), webDialog()}) {
            shadowOf(web(dialog)).pushEntryToHistory(page);
            shadowOf(web(dialog)).pushEntryToHistory(page + "&step=2");
            back(dialog);
            assertEquals(1, shadowOf(web(dialog)).getGoBackInvocations());
            if (dialog instanceof WebDialogFragment) {
                ((WebDialogFragment.JsBridge) handler(dialog)).videoStart();
            } else {
                ((FoxWebViewDialog.TAHandler) handler(dialog)).videoStart();
            }
            // After videoStart, Back asks the page through setGoBackCb and keeps the dialog open.
            back(dialog);
            assertEquals("javascript:setGoBackCb()", told(dialog));
            assertTrue(dialog.getDialog().isShowing());
        }
        WebDialogFragment dialog = dialogFragment(null);
        // A fresh dialog with no history and no video started closes on a single Back.
        back(dialog);
        assertFalse(dialog.isAdded());
    }
}
