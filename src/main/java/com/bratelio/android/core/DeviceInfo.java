/*
 * Caches the package name, version code, manifest channel, language and country in static fields
 * for request parameters. Each getter calls loadAll whenever its own cached value is empty, and
 * loadAll rereads all five. A value that is truly empty, such as a missing channel, therefore
 * causes a full reload on every call. Non-empty values are never refreshed, so a later locale
 * change is not seen. None of this is synchronized.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class DeviceInfo {

    private static String packageName = "";
    private static String versionCode = "";
    private static String channel = "";
    private static String language = "";
    private static String country = "";

    private static String readPackageName(Context context) {
        return context.getPackageName();
    }

    private static String readVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();

        PackageInfo info = null;

        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The int version code becomes a decimal string; for example, 42 becomes "42".
        return info.versionCode + "";
    }

    private static String readChannel(Context context) {
        String channel = "";

        try {
            // The channel comes from the manifest meta-data key BRATELIO_CHANNEL. A missing key
            // gives null, which is mapped to "". A missing meta-data bundle throws inside the try
            // and also gives "".
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != applicationInfo) {
                channel = applicationInfo.metaData.getString("BRATELIO_CHANNEL");
            }
            if (channel == null) {
                channel = "";
            }
        } catch (Exception e) {
            channel = "";
        }

        return channel;
    }

    private static String readLanguage(Context context) {
        // Both values come from the deprecated locale field. Country can be "" for a language-only
        // locale, and getCountry then reloads on every call.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    private static String readCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getPackageName(Context context) {
        if ("".equals(packageName)) {
            loadAll(context);
        }
        return packageName;
    }

    public static String getVersionCode(Context context) {
        if ("".equals(versionCode)) {
            loadAll(context);
        }
        return versionCode;
    }

    public static String getChannel(Context context) {
        if ("".equals(channel)) {
            loadAll(context);
        }
        return channel;
    }

    public static String getLanguage(Context context) {
        if ("".equals(language)) {
            loadAll(context);
        }
        return language;
    }

    public static String getCountry(Context context) {
        if ("".equals(country)) {
            loadAll(context);
        }
        return country;
    }

    /**
     * All five fields are overwritten together, replacing values cached by earlier calls.
     */
    private static void loadAll(Context context) {
        packageName = readPackageName(context);
        versionCode = readVersionCode(context);
        channel = readChannel(context);
        language = readLanguage(context);
        country = readCountry(context);
    }

}
