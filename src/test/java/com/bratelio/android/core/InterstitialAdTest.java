/*
 * Exercises BratelioInterstitialAd under Robolectric. Each load starts the SDK afresh with a
 * folder of answers, registers a listener that appends every callback's name to calls, calls
 * load() and waits for the initinterstitialad report. Tests then compare the calls string, for
 * example "loaded opened clicked closed ", and the reports the ad network stub received. H5 is an
 * h5.xml answer with one ad whose %s picks the cover image file, which is how the failure cases
 * are built.
 */
package com.bratelio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adnetwork.AdNetworkStub;

import java.io.File;

/** The interstitial ad through the ad server stand-in, and its failure paths. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * The package com.example.golf and the pic name filled into %s are what the failure cases
     * below vary.
     */
    private static final String H5 = "<ret tj=\"https://s.adserver.example/tj.php?k=h5\" cachetime=\"86400\" curtime=\"1700000000\">"
            + "<a id=\"h1\" pic=\"https://s.adserver.example/pic/%s\" jumpInfo=\"com.android.vending|https://s.adserver.example/app/h1.html\""
            + " package=\"com.example.golf\" screen=\"landscape\" /></ret>";

    private Activity activity;
    /**
     * Shared by every load in a test and cleared with setLength(0) between cases, so each
     * assertion sees the callbacks of one load only.
     */
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new start with these answers, then load() until the ad's report arrives. */
    private BratelioInterstitialAd load(File answers) throws Exception {
        TestApp.startAndAwaitInit(answers);
        BratelioInterstitialAd ad = new BratelioInterstitialAd(activity);
        ad.setListener(new BratelioInterstitialAd.AdListener() {
            public void onAdLoaded() { calls.append("loaded "); }
            public void onAdOpened() { calls.append("opened "); }
            public void onAdClicked() { calls.append("clicked "); }
            public void onAdClosed() { calls.append("closed "); }
            public void onAdFailedToLoad(int errorCode) { calls.append("failed" + errorCode + " "); }
        });
        ad.load();
        // Waiting for the report also idles the main looper, so the listener has already run when
        // calls is read.
        TestApp.awaitReport("initinterstitialad");
        return ad;
    }

    @Test
    public void adLoadsOpensClicksAndCloses() throws Exception {
        Intent view = TestApp.opensIn("com.android.vending", "https://s.adserver.example/app/h1.html");
        BratelioInterstitialAd ad = load(AdNetworkStub.OWN_FOLDER);
        assertEquals("loaded ", calls.toString());
        assertTrue(ad.isLoaded());
        assertNotNull(ad.getCoverBitmap());
        assertEquals("landscape", ad.getScreenOrientation());
        ad.printstatus();
        // printstatus logs under the interstitial tag, and its first entry after a successful load
        // is "ready".
        assertEquals("ready", ShadowLog.getLogsForTag("interstitial").get(0).msg);

        ad.openAd();
        // Opening sends showinterstitial with the ad's id, and clicking then sends
        // clickinterstitial to the tj url from the answer and opens the store page.
        assertEquals("h1", TestApp.awaitReport("showinterstitial").get("id"));
        ad.clickAd();
        assertEquals("/tj.php?k=h5", TestApp.awaitReport("clickinterstitial").get("path"));
        TestApp.assertStarted(view);
        ad.closeAd();
        TestApp.idle();
        assertEquals("loaded opened clicked closed ", calls.toString());

        // The cover and its record survive a new start.
        TestApp.start(AdNetworkStub.OWN_FOLDER, true);
        // The cover is looked up by the name AppUtils derives from its url right after the new
        // start, before initsdk is awaited.
        assertNotNull(ImageCache.getInstance().getBitmap(AppUtils.getPicName("https://s.adserver.example/pic/h1.png")));
        // Waits for the new start's init report, which also idles the main looper.
        TestApp.awaitReport("initsdk");
    }

    @Test
    public void failuresAsTheCodeHasThem() throws Exception {
        // A cover file that the stub's folder does not serve: load reports failure code 0 and the
        // ad is not loaded.
        BratelioInterstitialAd ad = load(TestApp.answers("h5.xml", String.format(H5, "missing.jpg")));
        assertEquals("failed0 ", calls.toString());
        assertFalse(ad.isLoaded());

        calls.setLength(0);
        TestApp.install("com.example.golf");
        ad = load(TestApp.answers("h5.xml", String.format(H5, "h1.png")));
        // With the ad's package installed, load also fails with code 0.
        assertEquals("failed0 ", calls.toString());
        assertFalse(ad.isLoaded());
        // The cover is never fetched in that case: asked with timeout 0, the stub has no request
        // for /pic/h1.png.
        assertNull(TestApp.stub.await("path", "/pic/h1.png", 0));

        calls.setLength(0);
        // The answer breaks off inside the a element and cannot be parsed, so load reports failure
        // code 1.
        ad = load(TestApp.answers("h5.xml", "<ret tj=\"https://s.adserver.example/tj.php\"><a id=\"h1\""));
        assertEquals("failed1 ", calls.toString());
        assertFalse(ad.isLoaded());
    }
}
