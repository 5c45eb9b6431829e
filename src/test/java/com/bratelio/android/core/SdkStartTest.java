/*
 * Checks the SDK's start through BratelioInitProvider, which TestApp sets up after resetting the
 * SDK singletons. The tests cover the init answer's tracking url, its update message, the remote
 * settings it carries and the device id. Each test waits for the initsdk report, which also idles
 * the main looper, before reading what the SDK stored or told its listener.
 */
package com.bratelio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adnetwork.AdNetworkStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The SDK's start through the ad network stand-in, its remote settings and the device id. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startStoresTrackingUrlTellsListenerAndReportsInit() throws Exception {
        TestApp.start(AdNetworkStub.OWN_FOLDER, true);
        final List<BrateLioClass.UpdatemessageItem> told = new ArrayList<BrateLioClass.UpdatemessageItem>();
        // Registered after the start but before the report is awaited; the message is expected to
        // reach it exactly once when the main looper runs.
        BrateLio.setUpdateMessageListener(told::add);

        Map<String, String> init = TestApp.awaitReport("initsdk");
        // The initsdk report goes to the tj url from the answer with code 200, and that url is
        // also stored for later reports.
        assertEquals("/tj.php", init.get("path"));
        assertEquals("200", init.get("code"));
        assertEquals("https://s.adnetwork.example/tj.php", AppUtils.getTjUrl(context));
        assertEquals(1, told.size());
        assertEquals("New version", told.get(0).getTitle());
        assertEquals("yes", told.get(0).getUpdateType());
    }

    @Test
    public void emptyOrMalformedAnswerTellsNobodyButInitIsStillReported() throws Exception {
        TestApp.startAndAwaitInit(AdNetworkStub.OWN_FOLDER);
        // An empty answer and one that breaks off inside updatemsg; neither may reach the
        // listener.
        String[] answers = {"", "<ret tj=\"https://s.adnetwork.example/tj.php\"><updatemsg title=\"x\" updateType=\"yes\">"};
        for (String answer : answers) {
            // Each pass is a new start with only init.xml replaced.
            TestApp.start(TestApp.answers("init.xml", answer), true);
            final List<BrateLioClass.UpdatemessageItem> told = new ArrayList<BrateLioClass.UpdatemessageItem>();
            BrateLio.setUpdateMessageListener(told::add);
            TestApp.awaitReport("initsdk");
            assertTrue(told.isEmpty());
        }
    }

    @Test
    public void remoteSettingsComeFromTheLastStart() throws Exception {
        TestApp.startAndAwaitInit(AdNetworkStub.OWN_FOLDER);
        // interstitial_gap and gift_on come from the stored init answer, and a key the answer
        // lacks returns the default passed in.
        assertEquals("60", BrateLio.getConfig(context, "interstitial_gap", "30"));
        assertEquals("1", BrateLio.getConfig(context, "gift_on", "0"));
        assertEquals("none", BrateLio.getConfig(context, "unknown", "none"));
    }

    @Test
    public void deviceIdIsKeptOnExternalStorageAndSentWithRequests() throws Exception {
        Map<String, String> init = TestApp.startAndAwaitInit(AdNetworkStub.OWN_FOLDER);
        String uid = BrateLio.getUID();
        assertFalse(uid.isEmpty());
        assertEquals(uid, BrateLio.getUID());
        // The id is not empty, the same on each call and equal to the devid sent with the init
        // report.
        assertEquals(uid, init.get("devid"));

        TestApp.start(AdNetworkStub.OWN_FOLDER, false);
        // With external storage removed, the new start cannot read the id back, so getUID returns
        // an empty string.
        assertEquals("", BrateLio.getUID());
        TestApp.awaitReport("initsdk");
    }
}
