/*
 * Drives FoxSDK.init in a fresh process per test and reads back what it sent and stored. Init
 * sends a signed queryCommonConfig request and stores the answer as JSON under tuia_sdk_config,
 * along with separate flags. It then clears QUERY_COMMON_CONFIG, the flag that marks a query as
 * running. With the user's consent it also sends collectUserInfo. unpack reverses the md packing
 * and is shared with CrashReportTest.
 */
package com.selbevia.midunovel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.util.Base64;

import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.FoxBaseDateUtils;
import com.selbevia.midunovel.view.FoxSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import standin.AdServer;
import support.StandIn;

/** The SDK's start, FoxSDK.init → FoxBaseSDK: the config query, the stored config, the collection, the daily counter. */
@RunWith(RobolectricTestRunner.class)
public class FoxBaseSDKTest {
    private Application app;

    @Before
    public void setUp() {
        StandIn.get();
        StandIn.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initQueriesTheConfigSignedAndStoresIt() throws Exception {
        // Consent is set before init, the same place where withoutConsentNothingIsCollected sets
        // it to false.
        FoxSDK.userEmpower(true);
        FoxSDK.init(app, "example-app-key", "example-app-secret");

        AdServer.Received query = StandIn.await("/sdk/put/queryCommonConfig", 1).get(0);
        assertTrue(query.signed);
        assertEquals(Build.MANUFACTURER, query.get("phoneBrand"));
        assertEquals(Build.MODEL, query.get("phoneModel"));
        // The config is written only after the answer arrives, so the read waits for the entry to
        // fill.
        StandIn.until(() -> !FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "").isEmpty());
        JSONObject stored = new JSONObject(FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", ""));
        assertTrue(stored.getBoolean("supportClose"));
        assertEquals(1, stored.getInt("showType"));
        // Default false, so only a stored true passes: the answer's download support is kept as
        // its own preference.
        assertTrue(FoxBaseSPUtils.getInstance().getBoolean("tuia_sdk_isSupportDownload", false));
        // Default true, so this passes only if init wrote false after the query ended; a flag left
        // true would read as a query still running.
        assertFalse(FoxBaseSPUtils.getInstance().getBoolean(FoxBaseSDK.QUERY_COMMON_CONFIG, true));

        // collectUserInfo: the device's data, less the shielded fields, reported signed
        AdServer.Received collect = StandIn.await("/sdk/put/collectUserInfo", 1).get(0);
        assertTrue(collect.signed);
        JSONObject md = new JSONObject(unpack(collect.get("md")));
        assertEquals(Build.MODEL, md.getString("model"));
        assertFalse(md.has("imei"));
        assertFalse(md.has("oaid"));
    }

    @Test
    public void withoutConsentNothingIsCollected() {
        FoxSDK.userEmpower(false);
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        StandIn.await("/sdk/put/queryCommonConfig", 1);
        // Waiting for the stored config and then settling lets everything init sends go out. An
        // empty list then means nothing was sent, not that nothing was sent yet.
        StandIn.until(() -> !FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "").isEmpty());
        StandIn.settle();
        assertTrue(StandIn.get().received("/sdk/put/collectUserInfo").isEmpty());
    }

    @Test
    public void withoutKeysTheConfigIsNotQueriedAndCanBeLater() throws Exception {
        // Clearing the app's manifest meta-data leaves FoxSDK.init(app), which is given no keys,
        // with none to find.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        FoxSDK.init(app);
        StandIn.settle();
        assertTrue(StandIn.get().received("/sdk/put/queryCommonConfig").isEmpty());
        // Default false, so this passes when the flag is unset or false. No query is marked
        // running, and a later init with keys is not held back.
        assertFalse(FoxBaseSPUtils.getInstance().getBoolean(FoxBaseSDK.QUERY_COMMON_CONFIG, false));
    }

    @Test
    public void aQueryLeftRunningByAProcessThatDiedDoesNotStopTheNextStart() {
        // A true flag as left by a process that died mid-query; init must not take it for a
        // running query and skip its own.
        FoxBaseSPUtils.getInstance().setBoolean(FoxBaseSDK.QUERY_COMMON_CONFIG, true);
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        StandIn.await("/sdk/put/queryCommonConfig", 1);
    }

    @Test
    public void theDailyExposureCounterStartsAgainOnANewDay() {
        // A past date with a count of 7: init sees a new day, sets the date to today and restarts
        // the count at 1, not 0.
        FoxBaseSPUtils.getInstance().setString("dobber_exposure_date", "2000-01-01");
        FoxBaseSPUtils.getInstance().setInt("dobber_exposure_count", 7);
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        assertEquals(1, FoxBaseSPUtils.getInstance().getInt("dobber_exposure_count", 0));
        assertEquals(FoxBaseDateUtils.getNowDate(FoxBaseDateUtils.DatePattern.ONLY_DAY),
                FoxBaseSPUtils.getInstance().getString("dobber_exposure_date", ""));

        // Same day, new process: the count of 7 survives init, so the reset depends on the date
        // alone, not on a process starting.
        FoxBaseSPUtils.getInstance().setInt("dobber_exposure_count", 7);
        StandIn.newProcess();
        FoxSDK.init(app, "example-app-key", "example-app-secret");
        assertEquals(7, FoxBaseSPUtils.getInstance().getInt("dobber_exposure_count", 0));
    }

    /**
     * Reverses the md packing: Base64 in its URL-safe alphabet, then gunzip, then UTF-8. The loop
     * ends when read returns -1 at end of stream; read never returns 0 here, because the buffer is
     * not empty.
     */
    static String unpack(String md) throws Exception {
        InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(Base64.decode(md, Base64.URL_SAFE)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
