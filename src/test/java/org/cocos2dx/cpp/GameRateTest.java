/*
 * Tests GameRate against the init answer: whether the prompt shows, the clickrate report and store
 * page that follow a click, and the prompt's localized texts. Rate state lasts across starts
 * within one test, so a click in one start still counts after the next.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratelio.android.core.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adnetwork.AdNetworkStub;

/** The rate prompt that the game asks for through GameRate. */
@RunWith(RobolectricTestRunner.class)
public class GameRateTest {

    @Test
    public void promptShowsOnceAndNeverAfterAClick() throws Exception {
        // An AppActivity is built and used as the context for every GameRate call.
        Context context = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("https://s.adnetwork.example/rate.html"));
        // Lets some app handle the rate page, so that a click can start it.
        TestApp.handles(market);
        TestApp.startAndAwaitInit(AdNetworkStub.OWN_FOLDER);

        // The first isShow returns true and sends showrate to the rate tj url; the next call
        // returns false, so the prompt shows once.
        assertTrue(GameRate.isShow(context));
        assertEquals("/tj.php?k=rate", TestApp.awaitReport("showrate").get("path"));
        assertFalse(GameRate.isShow(context));

        // The stars value is sent in the clickrate report as given.
        GameRate.click(context, "5");
        assertEquals("5", TestApp.awaitReport("clickrate").get("stars"));
        TestApp.assertStarted(market);

        TestApp.startAndAwaitInit(AdNetworkStub.OWN_FOLDER);
        // After a click, even a new start does not show the prompt.
        assertFalse(GameRate.isShow(context));
    }

    @Test
    public void rateWithoutProbabilityStillShows() throws Exception {
        Context context = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The rate element has a jumpInfo and a tj url but no probability attribute.
        TestApp.startAndAwaitInit(TestApp.answers("init.xml", "<ret tj=\"https://s.adnetwork.example/tj.php\">"
                + "<rate jumpInfo=\"com.android.vending|https://s.adnetwork.example/rate.html\" tj=\"https://s.adnetwork.example/tj.php?k=rate\" /></ret>"));
        boolean shown = false;
        // Up to 100 calls, stopping at the first true; one true is enough to pass.
        for (int i = 0; i < 100 && !shown; i++) {
            shown = GameRate.isShow(context);
        }
        assertTrue(shown);
    }

    @Test
    public void textsFollowTheLocale() {
        // Each row holds resource qualifiers, then the expected title, description and button
        // text.
        String[][] cases = {
                {"zh-rCN", "给我们评分", "如果您喜欢这个应用，请在市场上给我们评5颗星，感谢您对我们的支持！", "好的"},
                {"zh-rTW", "給我們評分", "如果您喜歡這個應用，請在市場上給我們評5顆星，感謝您對我們的支持！", "好的"},
                {"fr", "Évaluer cette application", "Évaluez cette application: aimez notre appli? Merci de nous soutenir avec vos vote (5 étoiles svp).", "évaluer"},
                {"it", "Rate Us", "If you like this APP, please give us 5 stars in the market, thank you for your support！", "OK"},
        };
        for (String[] c : cases) {
            // Switches the app's resources to this locale before each lookup.
            RuntimeEnvironment.setQualifiers(c[0]);
            Context localized = RuntimeEnvironment.getApplication();
            assertEquals(c[1], GameRate.getTitle(localized));
            assertEquals(c[2], GameRate.getDesc(localized));
            assertEquals(c[3], GameRate.getBtnText(localized));
        }
    }
}
