/*
 * Stand-in for Facebook's app-events logger: that service needs an app id issued by it, which
 * this project has none of, so each event is written to the log with its parameters instead.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder sb = new StringBuilder(eventName);
        for (String key : parameters.keySet()) {
            sb.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i(TAG, sb.toString());
    }
}
