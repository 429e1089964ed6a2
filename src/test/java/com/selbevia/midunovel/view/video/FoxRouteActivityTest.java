/*
 * Tests the path a finished download's notification takes. The SDK posts the notification, its
 * content intent is read back from Robolectric's notification manager, and that intent is started
 * as FoxRouteActivity. With an APK on disk, the first tap must start the package installer. Once
 * the package has a launcher activity, a tap must open the app instead. Each tap must also send
 * one activation report to the server, and the reports are read in tap order by their sub_type.
 */
package com.selbevia.midunovel.view.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.video.util.AdUtils;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.AdServer;
import support.StandIn;

/** A download notification's tap reaches video.FoxRouteActivity, which installs the file or opens the app. */
@RunWith(RobolectricTestRunner.class)
public class FoxRouteActivityTest {
    /**
     * Set afresh before each test by StandIn.startSdk, which also empties the server's log of
     * requests.
     */
    private Application app;

    @Before
    public void setUp() {
        app = StandIn.startSdk();
    }

    /** Posts the notification the download dialog posts when done and gives what its tap starts. */
    private Intent tap(File apk) {
        // Id "0" and tuia id "1001" are what the assertions read back: getNotification(0) below
        // and the report's tuia_id.
        FoxCommonUtils.showChannelNewNotification(app, "0", "Example Game", "安装", "com.example.game", 100, apk, "1001",
                R.drawable.fox_notification_install);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification takes a notification id, so this reads the one posted under id 0; a
        // repost under that id replaces the earlier one.
        return shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
    }

    @Test
    public void theTapInstallsTheDownloadedFileThenOpensTheInstalledApp() throws Exception {
        // An empty file is enough here; the installer intent below shows that the tap found a file
        // to install.
        File apk = new File(FoxBaseCommonUtils.getDownLoadPath("tm"), "game.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        Intent tap = tap(apk);
        assertEquals(FoxRouteActivity.class.getName(), tap.getComponent().getClassName());

        // setup drives the activity to resumed; by then it must have started the installer, which
        // is read off as the next started activity.
        Robolectric.buildActivity(FoxRouteActivity.class, tap).setup();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertActivation(0, "1");

        // Only now does com.example.game have a launcher activity, so the next tap finds the app
        // installed.
        ComponentName launcher = StandIn.install("com.example.game");
        // When reposted without a file, the tap must open the launcher activity, and its report is
        // the second, with sub_type "2".
        Robolectric.buildActivity(FoxRouteActivity.class, tap(null)).setup();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        assertActivation(1, "2");
    }

    @Test
    public void eachFinishedDownloadsTapCarriesItsOwnFile() throws Exception {
        File first = new File(FoxBaseCommonUtils.getDownLoadPath("tm"), "game.apk");
        File second = new File(FoxBaseCommonUtils.getDownLoadPath("tm"), "reader.apk");
        first.getParentFile().mkdirs();
        first.createNewFile();
        second.createNewFile();
        // The second post replaces the first under the same id, so its tap must carry the second
        // file's path.
        tap(first);
        assertEquals(second.getPath(), tap(second).getStringExtra("file"));
    }

    @Test
    public void eachAppsNotificationTapsWithItsOwnPackage() {
        AdUtils.showNotification(app, "1", "Example Game", "点击打开", "com.example.game", null);
        AdUtils.showNotification(app, "2", "Example Reader", "点击打开", "com.example.reader", null);
        // The only check on this long id is that it still adds a notification of its own.
        AdUtils.showNotification(app, "12345678901" + "1000000000", "Example Novel", "点击打开", "com.example.novel", null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 is the reader's notification, and its tap must name the reader's package, not that
        // of the last post.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
        assertEquals("com.example.reader", tap.getStringExtra("packageName"));
        tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals("com.example.game", tap.getStringExtra("packageName"));
        // Three notifications in all, so no post replaced another.
        assertEquals(3, shadowOf(notifications).size());
    }

    private static void assertActivation(int index, String subType) throws Exception {
        // Reports pile up on this path through the test, so the method waits for index + 1 of
        // them; for example, index 1 waits for two and reads the second.
        List<AdServer.Received> reports = StandIn.await("/api/v1/activity/sdkBuryPoint", index + 1);
        JSONObject json = new JSONObject(reports.get(index).body).getJSONObject("json");
        assertEquals("1", json.getString("jihuo_type"));
        assertEquals("1001", json.getString("tuia_id"));
        assertEquals(subType, json.getString("sub_type"));
    }
}
