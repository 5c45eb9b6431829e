/*
 * Tests RewardVideoManager with the rewarded video ad logging each call under the RewardedVideoAd
 * tag, which adLog joins with semicolons. Each test clears the manager's static instance by
 * reflection and builds a new AppActivity, which passes its lifecycle to the manager. rewards
 * counts the reward callbacks.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratelio.android.core.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The rewarded video on the AdMob stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {

    private ActivityController<AppActivity> game;
    private int rewards;

    @Before
    public void newProcess() throws Exception {
        // The static instance would otherwise carry over from an earlier test in the same run.
        Field instance = RewardVideoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private String adLog() {
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RewardedVideoAd")) log += item.msg + ";";
        return log;
    }

    @Test
    public void videoLoadsRewardsOnceAndTheNextLoadsAfterClosing() {
        // The load starts at once but is not ready until the main looper runs.
        RewardVideoManager.initAdmobRewardVideo(game.get(), "unit-1", () -> rewards++);
        assertFalse(RewardVideoManager.hasRewardVideo(game.get()));
        TestApp.idle();
        assertTrue(RewardVideoManager.hasRewardVideo(game.get()));

        RewardVideoManager.show();
        TestApp.idle();
        assertEquals(1, rewards);
        // Two loadAd calls: one at init and one after the video closed, so a video is ready again.
        assertEquals("loadAd unit-1;loadAd unit-1;", adLog());
        assertTrue(RewardVideoManager.hasRewardVideo(game.get()));
    }

    @Test
    public void failedLoadLetsTheNextCallTryAgain() {
        // With an empty unit id every load fails; later calls try again, giving three loadAd calls
        // in the log and no reward.
        RewardVideoManager.initAdmobRewardVideo(game.get(), "", () -> rewards++);
        TestApp.idle();
        assertFalse(RewardVideoManager.hasRewardVideo(game.get()));
        TestApp.idle();
        assertFalse(RewardVideoManager.hasRewardVideo(game.get()));
        RewardVideoManager.show();
        TestApp.idle();
        assertEquals(0, rewards);
        assertEquals("loadAd ;loadAd ;loadAd ;", adLog());
    }

    @Test
    public void gameLifecycleReachesTheAd() {
        RewardVideoManager.initAdmobRewardVideo(game.get(), "unit-1", () -> rewards++);
        game.pause().resume().pause().stop().destroy();
        // pause, resume and destroy reach the ad in order, while stop adds no entry.
        assertEquals("loadAd unit-1;pause;resume;pause;destroy;", adLog());
    }
}
