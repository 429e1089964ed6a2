/*
 * Loads a web ad in a host Activity, has its pages ask for an APK from the server StandIn runs,
 * and follows the download to the installer. The APK is stored in the "tm" directory under the MD5
 * of its URL plus "tm.apk", and installed() gives null until that file exists. With the config
 * init stores, the download goes through AdDownloadDialog. With showType 2 it starts at once, the
 * reward dialog's reDownload bar shows it, and no download dialog appears.
 */
package com.selbevia.midunovel.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.foxhost.HostActivity;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import support.StandIn;

/**
 * The web ad's downloads: an APK the page offers goes to the download dialog, or, when the stored config's
 * showType is 2, straight to the download with the reward dialog's bar.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDownloadTest {
    private Application app;
    private HostActivity host;
    private String apk;

    @Before
    public void setUp() {
        apk = StandIn.get().url() + "/nativead/app.apk";
        app = StandIn.startSdk();
        // The stored config decides between the dialog and the direct download, so each test waits
        // for init to write it before the ad loads. The showType 2 test overwrites it afterwards.
        StandIn.until(() -> !FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "").isEmpty());
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The ad's answer comes from /index/serving; waiting for that request and then idling lets
        // the page set up before a test drives it.
        host.showWebAd(NativeAdTest.SLOT, false, new DefaultAdCallBack());
        StandIn.await("/index/serving", 1);
        StandIn.idle();
    }

    private File installed() {
        // The name is the MD5 of the whole URL plus "tm.apk", so URLs that differ only in their
        // query, as in the two-download test, get different files.
        return FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(apk) + "tm.apk");
    }

    private void assertTheInstallerStarts() {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // 20480 bytes is the length expected of the complete APK, so a partial file fails here.
        assertEquals(20480, installed().length());
    }

    @Test
    public void aDownloadLinkOpensTheDialogThatDownloadsTheApkAndInstallsIt() {
        AdWebView page = host.webAd.getActivityWebView();
        String link = StandIn.get().url() + "/nativead/go?url=" + android.net.Uri.encode(apk);
        // The link wraps the APK URL in a url query parameter. true means the page does not
        // navigate and the SDK handles the link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));

        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // The dialog is added as the decor view's last child, on top of the host's content.
        AdDownloadDialog dialog = (AdDownloadDialog) decor.getChildAt(decor.getChildCount() - 1);
        // the host's screen stops and starts again while it downloads, as Android hides and shows it
        decor.setVisibility(View.INVISIBLE);
        decor.setVisibility(View.VISIBLE);
        StandIn.until(() -> installed() != null);
        assertTheInstallerStarts();
        // the download started once: no later start found it running
        assertFalse(ShadowToast.showedToast("下载中..."));
        // Once the download is done, the bar reads "立即安装" ("install now") and the progress bar is
        // hidden.
        assertEquals("立即安装", ((TextView) dialog.findViewById(R.id.tvAppDownloadBar)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.foxDownloadBar).getVisibility());
        // Notification 0 belongs to the finished download; its text tells the user to install the
        // app to claim the reward.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("仅差一步:安装即可领取奖励", shadowOf(notification).getContentText().toString());

        // the APK is there: the next download asks to install it, and the close button closes
        dialog.findViewById(R.id.tvAppDownloadBar).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        dialog.findViewById(R.id.reDownloadClose).performClick();
        assertFalse(dialog.isShow());
    }

    @Test
    public void eachFinishedDownloadsNotificationTapsWithItsOwnFile() throws Exception {
        AdWebView page = host.webAd.getActivityWebView();
        File last = null;
        // The second URL only adds a query, which is enough for a different file name.
        for (String url : new String[]{apk, apk + "?name=reader.apk"}) {
            Thread.sleep(500); // a later tap, not a fast click
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                    StandIn.get().url() + "/nativead/go?url=" + android.net.Uri.encode(url)));
            String name = FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm.apk";
            // Each download is awaited before the next tap, so the second one finishes last.
            StandIn.until(() -> FoxBaseCommonUtils.checkFileExit("tm", name) != null);
            last = FoxBaseCommonUtils.checkFileExit("tm", name);
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // Notification 0 must now carry the second file's path in its tap intent's file extra, the
        // extra FoxRouteActivity turns into an install.
        assertEquals(last.getAbsolutePath(), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("file"));
    }

    @Test
    public void withShowTypeTwoThePageDownloadsAtOnceWithTheRewardBar() {
        // Overwrites the config init stored, switching the page's downloads to the direct path.
        FoxBaseSPUtils.getInstance().setString("tuia_sdk_config", "{\"showType\":2}");
        pageOpensRewards();
        AdWebView rewardPage = host.webAd.getRewardWebView();
        // Calls the reward page's download listener the way a WebView does when a page starts a
        // download; the length matches the file size checked later.
        shadowOf(rewardPage).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 20480);

        AdRewardDialog reward = (AdRewardDialog) host.webAd.getRewardDialog();
        // The reward dialog's own bar shows the download, in place of a download dialog.
        assertEquals(View.VISIBLE, reward.reDownload.getVisibility());
        StandIn.until(() -> installed() != null);
        assertTheInstallerStarts();
        // The bar ends on "打开" ("open"); the text is polled, since it changes some time after the
        // download starts.
        StandIn.until(() -> "打开".contentEquals(reward.tvOpen.getText()));
        // The reward page records the URL it downloaded.
        assertEquals(apk, rewardPage.getmDownloadUrl());
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // showType 2 skips AdDownloadDialog, so none sits on top of the decor view.
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof AdDownloadDialog);

        // the bar's tap installs the APK that is there
        reward.reDownload.performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    private void pageOpensRewards() {
        // modalShow with empty data opens the reward dialog over the page, which supplies the
        // reward web view the caller uses.
        NativeAdTest.pageCalls(host.webAd.getActivityWebView(), "modalShow", "{}");
    }
}
