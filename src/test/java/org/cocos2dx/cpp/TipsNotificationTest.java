/*
 * Tests MyFirebaseMessage's tips notification and its event logging. The first test posts a tip,
 * reads it back from the notification manager by id 10001 and opens AppActivity with the
 * notification's intent, after which the tip is gone and usedtime holds the time of the open in
 * seconds.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The tips notification and its app event. */
@RunWith(RobolectricTestRunner.class)
public class TipsNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void tipOpensTheGameWhichClearsItAndStoresItsStartTime() {
        MyFirebaseMessage.getInstance().sendTipsNotificaction(app, "Come back", "Your table is waiting");
        // Posted under id 10001 on the pool.ball.pool channel, which is named Pool.
        Notification tip = shadowOf(manager).getNotification(10001);
        assertEquals("Come back", tip.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your table is waiting", tip.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("pool.ball.pool", tip.getChannelId());
        assertEquals("Pool", manager.getNotificationChannel("pool.ball.pool").getName());
        // The content intent opens AppActivity with the INTENT_CLICK_TIPS extra set to true.
        Intent open = shadowOf(tip.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MyFirebaseMessage.INTENT_CLICK_TIPS, false));

        // Seconds, like usedtime, which must fall between the times taken before and after the
        // open.
        long before = System.currentTimeMillis() / 1000;
        // AppActivity's onCreate calls MyFirebaseMessage's init, which the test expects to store
        // usedtime and cancel the tip.
        Robolectric.buildActivity(AppActivity.class, open).setup();
        long usedTime = MyFirebaseMessage.getInstance().getLongMsg(app, "usedtime", 0);
        assertTrue(usedTime >= before && usedTime <= System.currentTimeMillis() / 1000);
        assertNull(shadowOf(manager).getNotification(10001));
    }

    @Test
    public void loggerEventsLogsATipsEventWithItsType() {
        MyFirebaseMessage.getInstance().LoggerEvents(app, "open_from_tip");
        // The event is logged under AppEventsLogger as tips with its type after type=.
        assertEquals("tips type=open_from_tip", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
    }
}
