/*
 * Stand-in for the easypermissions library (not served by a registry here): a dialog that sends
 * the user to this app's settings screen, started for DEFAULT_SETTINGS_REQ_CODE so the activity
 * hears back in onActivityResult.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {

    public static final int DEFAULT_SETTINGS_REQ_CODE = 7534;

    private final Activity activity;

    private AppSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // The title and message are fixed text in this stub, while the library's Builder lets the
        // caller set its title and rationale and otherwise takes default text from the library's
        // resources.
        new AlertDialog.Builder(activity)
                .setTitle("Permissions required")
                .setMessage("This app needs permissions that were denied. Open the app settings to allow them.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static class Builder {

        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity);
        }
    }
}
