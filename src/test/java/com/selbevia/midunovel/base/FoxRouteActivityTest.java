/*
 * Starts FoxRouteActivity with the extras a download notification carries (packageName, tuiaId
 * and, for a downloaded APK, file). It then checks which Activity is started and which activation
 * bury point is sent. An installed package is launched and reported with sub_type "2". Otherwise
 * the APK file is offered for install through the SDK's FileProvider and reported with sub_type
 * "1".
 */
package com.selbevia.midunovel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import support.StandIn;

/** base.FoxRouteActivity: the download notification's tap opens the installed app or installs the APK. */
@RunWith(RobolectricTestRunner.class)
public class FoxRouteActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // startSdk returns the Application whose started Activities the tests then read.
        app = StandIn.startSdk();
    }

    @Test
    public void anInstalledAppIsOpenedAndTheActivationReported() throws Exception {
        // The package must be known to the package manager before setup() runs the Activity
        // through its lifecycle, where the choice is made.
        StandIn.install("com.example.game");

        Robolectric.buildActivity(FoxRouteActivity.class, new Intent()
                .putExtra("packageName", "com.example.game").putExtra("tuiaId", "77")).setup();

        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        JSONObject event = activation();
        assertEquals("2", event.getString("sub_type"));
        assertEquals("77", event.getString("tuia_id"));
    }

    @Test
    public void aDownloadedApkIsInstalledThroughTheFileProvider() throws Exception {
        // The APK goes under the SDK's "tm" download directory, the same directory where
        // AdDownloadTest's downloads land. An empty file is enough, since only its path and URI
        // are checked.
        File apk = new File(com.selbevia.midunovel.base.util.FoxBaseCommonUtils.getDownLoadPath("tm"), "game.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();

        // com.example.absent is not installed, so the file extra decides the outcome and the APK
        // is offered for install.
        Robolectric.buildActivity(FoxRouteActivity.class, new Intent()
                .putExtra("packageName", "com.example.absent").putExtra("file", apk.getPath()).putExtra("tuiaId", "77")).setup();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI from the FileProvider whose authority is the app's package plus
        // ".foxbasefileprovider", with a read grant so the installer can open it.
        assertEquals(app.getPackageName() + ".foxbasefileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("1", activation().getString("sub_type"));
    }

    /**
     * Takes the first sdkBuryPoint request, checks that its body's type is 157, and returns the
     * nested json object holding sub_type and tuia_id.
     */
    private static JSONObject activation() throws Exception {
        JSONObject body = new JSONObject(StandIn.await("/api/v1/activity/sdkBuryPoint", 1).get(0).body);
        assertEquals(157, body.getInt("type"));
        return body.getJSONObject("json");
    }
}
