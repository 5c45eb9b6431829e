/*
 * Drives gift ads end to end under Robolectric: each test starts the SDK afresh through TestApp
 * with a folder of server answers, calls BrateLio.loadGiftAd with a Recorder, and waits for the
 * initgiftad report before reading what the listener got. The Recorder keeps the latest list,
 * every new count it was told and how many icons loaded, so tests can compare names, counts and
 * clicks across starts. Within one test, clicks and icon files saved by one start are still there
 * at the next, because TestApp resets only the SDK singletons, and the later tests rely on that.
 */
package com.bratelio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adnetwork.AdNetworkStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Gift ads through the ad network stand-in, and the rules of their saved records. */
@RunWith(RobolectricTestRunner.class)
public class GiftAdTest {

    /**
     * Records rather than asserts, so each test can read the callbacks after TestApp has run the
     * main looper.
     */
    static class Recorder implements BrateLioListener.GiftAdListener {
        List<BrateLioClass.GiftItem> gifts;
        /**
         * Every value passed to onNewNumChange, in order; count() reads the last one, so it throws
         * if no change was ever reported.
         */
        final List<Integer> counts = new ArrayList<Integer>();
        int icons;

        public void onAppIconLoaded() {
            icons++;
        }

        public void onListChange(String title, String subtitle, List<BrateLioClass.GiftItem> list) {
            // Copies the list as it was at the call, so the test compares what was reported and
            // not any later state of the passed object.
            gifts = new ArrayList<BrateLioClass.GiftItem>(list);
        }

        public void onNewNumChange(int newNum) {
            counts.add(newNum);
        }

        int count() {
            return counts.get(counts.size() - 1);
        }

        String names() {
            String names = "";
            // Name and version are run together and items are joined by spaces in list order; for
            // example, Snooker at version 1 and Bowling at version 2 give "Snooker1 Bowling2" once
            // trim drops the last space.
            for (BrateLioClass.GiftItem gift : gifts) names += gift.getName() + gift.getVersion() + " ";
            return names.trim();
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        // A fresh, set-up activity for each test, used as the context for loading, clicking and
        // showing gifts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new start of the app with these answers, then loadGiftAd until its report arrives. */
    private Recorder load(File answers) throws Exception {
        TestApp.startAndAwaitInit(answers);
        Recorder recorder = new Recorder();
        BrateLio.loadGiftAd(activity, recorder);
        // The report wait also idles the main looper, so the listener callbacks posted there have
        // run before the Recorder is read.
        TestApp.awaitReport("initgiftad");
        return recorder;
    }

    @Test
    public void giftsAreListedCountedAndClicked() throws Exception {
        // Darts is installed, and its gift is expected to be left out: the list is Snooker1
        // Bowling2 here, against Snooker1 Darts3 Bowling2 in the tests that install nothing.
        TestApp.install("com.example.darts");
        Intent view = TestApp.opensIn("com.android.vending", "https://s.adnetwork.example/app/g1.html");
        Recorder recorder = load(AdNetworkStub.OWN_FOLDER);

        assertEquals("Snooker1 Bowling2", recorder.names());
        // Two listed gifts and none clicked, so the new count is 2 and one icon loads for each
        // gift.
        assertEquals(2, recorder.count());
        assertEquals(2, recorder.icons);
        BrateLioClass.GiftItem gift = recorder.gifts.get(0);
        assertNotNull(gift.getIconBitmap());

        gift.click(activity);
        assertEquals("g1", TestApp.awaitReport("clickgift").get("id"));
        // Timeout 0 works here because awaitReport above has already waited for this clickgift
        // report, which went to the tj url from the answer.
        assertEquals("/tj.php?k=gift", TestApp.stub.await("type", "clickgift", 0).get("path"));
        assertTrue(gift.isClick());
        // The click lowers the new count from 2 to 1 and opens the gift's page in the store app.
        assertEquals(1, recorder.count());
        TestApp.assertStarted(view);

        int changes = recorder.counts.size();
        gift.click(activity);
        TestApp.idle();
        // A second click on an already clicked gift delivers no further onNewNumChange once the
        // looper is idle.
        assertEquals(changes, recorder.counts.size());

        gift.showGift(activity);
        TestApp.awaitReport("showgift");
    }

    @Test
    public void newStartListsSavedGiftsFirstAndKeepsTheClick() throws Exception {
        // First start: Snooker is clicked so that its click is saved for the next start.
        load(AdNetworkStub.OWN_FOLDER).gifts.get(0).click(activity);
        TestApp.awaitReport("clickgift");

        TestApp.startAndAwaitInit(AdNetworkStub.OWN_FOLDER);
        AdNetworkStub stub = TestApp.stub;
        // The gift answer is held, so the list checked below comes from the records saved by the
        // first start alone.
        stub.hold();
        Recorder recorder = new Recorder();
        BrateLio.loadGiftAd(activity, recorder);
        stub.await("path", "/gift.php", 15000);
        TestApp.idle();
        // Darts is not installed in this test, so all three saved gifts are listed; Snooker keeps
        // its saved click, leaving a new count of 2.
        assertEquals("Snooker1 Darts3 Bowling2", recorder.names());
        assertTrue(recorder.gifts.get(0).isClick());
        assertEquals(2, recorder.count());
        // Once released, the answer is taken and initgiftad is reported; its list is not checked
        // here.
        stub.release();
        TestApp.awaitReport("initgiftad");
    }

    @Test
    public void newVersionCountsAsNewAndExpiredRecordsGoWithTheirIcons() throws Exception {
        Recorder first = load(AdNetworkStub.OWN_FOLDER);
        first.gifts.get(0).click(activity);
        TestApp.awaitReport("clickgift");
        // The third gift, Bowling, has its icon saved on external storage under bratelio/gift with
        // its pic name.
        File bowlingIcon = new File(Environment.getExternalStorageDirectory(),
                "bratelio/gift/" + first.gifts.get(2).getPicName());
        assertTrue(bowlingIcon.exists());

        // One day and a second later, only Snooker is listed, at a new version.
        Recorder recorder = load(TestApp.answers("gift.xml",
                "<ret tj=\"https://s.adnetwork.example/tj.php?k=gift\" cachetime=\"86400\" curtime=\"1700086401\">"
                + "<a id=\"g1\" pic=\"https://s.adnetwork.example/pic/g1.png\" name=\"Snooker\""
                + " jumpInfo=\"com.android.vending|https://s.adnetwork.example/app/g1.html\" package=\"com.example.snooker\" vs=\"2\" /></ret>"));
        // Only the one gift from the new answer is listed, and at version 2 it counts as new, so
        // the earlier click on version 1 no longer applies.
        assertEquals("Snooker2", recorder.names());
        assertFalse(recorder.gifts.get(0).isClick());
        // Bowling is missing from the new answer, and the test expects its expired record to go
        // together with its icon file.
        assertFalse(bowlingIcon.exists());
        // click_id_list in the BrateLioGiftCache prefs is split on the pipe character, and a
        // single entry is expected after the expiry.
        assertEquals(1, AppUtils.getPrefs(activity, "BrateLioGiftCache").getString("click_id_list", "").split("\\|").length);
    }

    @Test
    public void failedRequestKeepsTheSavedList() throws Exception {
        load(AdNetworkStub.OWN_FOLDER);
        // A folder without gift.xml: the stand-in answers gift.php with 404.
        Recorder recorder = load(TestApp.answers("gift.xml", null));
        // The failed request leaves the list saved by the first start in place: three gifts, none
        // clicked, so the count is 3.
        assertEquals("Snooker1 Darts3 Bowling2", recorder.names());
        assertEquals(3, recorder.count());
    }
}
