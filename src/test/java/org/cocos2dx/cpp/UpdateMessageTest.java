/*
 * Checks how AppActivity's update message behaves under Robolectric, with the ad network stub
 * answering from its own folder. The first test runs the whole path: the init answer leads to the
 * dialog, then the show report, the OK click, the click report and the started intent. The second
 * test calls UpdateMessage.showUpdateMessage directly for each update type.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.bratelio.android.core.BrateLioClass;
import com.bratelio.android.core.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adnetwork.AdNetworkStub;

import pool.ball.pool.R;

/** The update message that AppActivity shows when the start's answer holds one. */
@RunWith(RobolectricTestRunner.class)
public class UpdateMessageTest {

    @Test
    public void okReportsAndOpensTheUpdateInTheFirstInstalledPackage() throws Exception {
        Intent view = TestApp.opensIn("com.example.store", "https://s.adnetwork.example/update.html");
        // The stub's answers are held until release, so the activity is fully set up before the
        // init answer reaches it.
        AdNetworkStub stub = TestApp.startHeld(AdNetworkStub.OWN_FOLDER);
        Robolectric.buildActivity(AppActivity.class).setup();
        stub.release();
        // The dialog only appears after the start's answer is handled, so the test waits for the
        // initsdk report before reading the latest dialog.
        TestApp.awaitReport("initsdk");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.updatemessage_btn_close).getVisibility());
        // The stub records "path" as the full request URI, query included, so the report is
        // matched as "/tj.php?k=update".
        assertEquals("/tj.php?k=update", TestApp.awaitReport("showupdatemsg").get("path"));

        dialog.findViewById(R.id.updatemessage_btn_ok).performClick();
        assertEquals("/tj.php?k=update", TestApp.awaitReport("clickupdatemsg").get("path"));
        TestApp.assertStarted(view);
    }

    @Test
    public void updateTypeDecidesTheDialogAndItsCloseButton() throws Exception {
        TestApp.startAndAwaitInit(AdNetworkStub.OWN_FOLDER);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        BrateLioClass.UpdatemessageItem item = new BrateLioClass().new UpdatemessageItem();
        item.setUpdateType("no");
        UpdateMessage.showUpdateMessage(activity, item);
        // "no" must show nothing, so no dialog exists yet in this test and getLatestDialog stays
        // null.
        assertNull(ShadowDialog.getLatestDialog());

        item.setUpdateType("force");
        UpdateMessage.showUpdateMessage(activity, item);
        // "force" shows the dialog without a close button, so the user can't dismiss it.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.updatemessage_btn_close).getVisibility());

        item.setUpdateType("yes");
        UpdateMessage.showUpdateMessage(activity, item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With "yes" the close button is visible, and clicking it must dismiss the dialog.
        dialog.findViewById(R.id.updatemessage_btn_close).performClick();
        assertEquals(false, dialog.isShowing());
    }
}
