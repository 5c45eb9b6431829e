/*
 * Runs the app's start as Android would. TestApp brings up the provider with the answers held, the
 * H5View gate starts AppActivity once the storage permission is granted, and AppActivity registers
 * for the update message. Releasing the held answers lets initsdk through, after which the update
 * dialog is shown and a showupdatemsg report is sent. The first test prints the screen reached,
 * the dialog's texts and each request other than an image that the ad network stub received.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.bratelio.android.core.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import adnetwork.AdNetworkStub;

import java.util.Map;

import pool.ball.pool.R;

/**
 * The start, as Android runs it: the manifest's provider, then the launcher activity. Its first
 * test is also the README's start command, and prints what the user gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the gate is built, so it goes straight on to the game.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answers are held so that AppActivity's listener is registered before the init answer
        // arrives.
        AdNetworkStub stub = TestApp.startHeld(AdNetworkStub.OWN_FOLDER);

        H5View gate = Robolectric.buildActivity(H5View.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // The gate finishes once it has started the game.
        assertTrue(gate.isFinishing());
        // Built from the gate's intent, so its onCreate sets up messaging and the update listener.
        AppActivity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();

        stub.release();
        TestApp.awaitReport("initsdk");
        // Read after the initsdk report's wait has idled the main looper, which ran the listener
        // that shows the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.updatemessage_title)).getText().toString();
        String desc = ((TextView) dialog.findViewById(R.id.updatemessage_desc)).getText().toString();
        String button = ((Button) dialog.findViewById(R.id.updatemessage_btn_ok)).getText().toString();
        TestApp.awaitReport("showupdatemsg");

        System.out.println("== screen reached: " + game.getClass().getName()
                + (dialog.isShowing() ? ", with the update dialog" : ""));
        System.out.println("   update dialog: title \"" + title + "\", text \"" + desc + "\", button \"" + button + "\"");
        for (Map<String, String> post : stub.requests()) {
            // Image downloads are left out of the printout.
            if (post.get("path").endsWith(".png")) continue;
            System.out.println("   " + post.get("host") + post.get("path") + " received "
                    + (post.containsKey("type") ? "report type=" + post.get("type") : "a request")
                    + (post.containsKey("code") ? " code=" + post.get("code") : ""));
        }
        // The dialog's texts are those of the init answer in the stub's own folder.
        assertEquals("New version", title);
        assertEquals("A new version of the game is ready.", desc);
        assertEquals("Update", button);
    }

    @Test
    public void withoutTheGrantTheGateAsksAndStays() throws Exception {
        // No permission is granted in this test.
        TestApp.start(AdNetworkStub.OWN_FOLDER, true);
        H5View gate = Robolectric.buildActivity(H5View.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        // The only activity started is the system's permission request, and the gate stays open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }
}
