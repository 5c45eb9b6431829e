/*
 * Drives H5View, the launch gate, through the answers to its storage permission request. answer()
 * hands a permission result back the way the framework does, through Activity's
 * dispatchRequestPermissionsResult, and lastStarted() takes the newest started activity and drains
 * the rest, so the next check sees only later starts. Granting opens AppActivity and finishes the
 * gate; a denial with a rationale asks again; a denial without one shows a dialog that leads to
 * the app's settings, and coming back from there with the grant opens the game.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.bratelio.android.core.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pub.devrel.easypermissions.AppSettingsDialog;

/** The launch gate's answers to the permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    /**
     * The only permission asked for, in the same order as the result arrays built in answer().
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /** The newest activity started since the previous call. */
    private Intent lastStarted() {
        Intent newest = shadowOf(app).getNextStartedActivity();
        // Empties the queue of started activities.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return newest;
    }

    /** The user's answer to the permission prompt, handed back as the system does. */
    private void answer(H5View gate, int result) {
        // The extras the platform's permission result carries: the names and the results as arrays
        // of the same length.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Called through ReflectionHelpers with request code 1000 and the result data, as the
        // framework's result path would.
        ReflectionHelpers.callInstanceMethod(Activity.class, gate, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void grantingOpensTheGame() {
        H5View gate = Robolectric.buildActivity(H5View.class).setup().get();
        // The grant is set in the shadow as well, so a later permission check also sees it
        // granted.
        shadowOf(app).grantPermissions(PERMS);
        answer(gate, PackageManager.PERMISSION_GRANTED);
        assertEquals(AppActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void denialAsksAgainThenSendsToSettingsAndBackWithTheGrant() {
        H5View gate = Robolectric.buildActivity(H5View.class).setup().get();
        gate.onBackPressed();
        // Back does not close the gate while the permission is missing; lastStarted then clears
        // the request started at setup.
        assertFalse(gate.isFinishing());
        lastStarted();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
        answer(gate, PackageManager.PERMISSION_DENIED);
        // With a rationale to show, a denial starts a new permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", lastStarted().getAction());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], false);
        answer(gate, PackageManager.PERMISSION_DENIED);
        // Without a rationale, a denial shows EasyPermissions' settings dialog, whose positive
        // button starts the app's details settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        ShadowActivity.IntentForResult settings = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:pool.ball.pool", settings.intent.getDataString());
        assertFalse(gate.isFinishing());

        shadowOf(app).grantPermissions(PERMS);
        // Coming back from settings with RESULT_CANCELED, the gate checks again and, now granted,
        // opens the game and finishes.
        shadowOf(gate).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(AppActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }
}
