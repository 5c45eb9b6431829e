package com.bratelio.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Reads and writes string settings in the single SharedPreferences file named by prefsName,
 * obtained through AppUtils.getPrefs.
 */
class ConfigStore {
    private static String prefsName = "BrateLioConfig";

    private static SharedPreferences getPrefs(Context context) {
        return AppUtils.getPrefs(context, prefsName);
    }

    /**
     * Falls back to defaultValue when the read throws or the stored value is null or empty, so it
     * returns "" only when the default is empty.
     */
    public static String getValue(Context context, String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = getPrefs(context).getString(key, defaultValue);
        } catch (Exception ex) {
            value = defaultValue;
        }
        if (TextUtils.isEmpty(value)) value = defaultValue;
        return value;
    }

    public static void putValue(Context context, String key, String value) {
        // A null value is stored as "", and getValue later reports that as the caller's default.
        if (value == null) value = "";
        // commit writes to disk synchronously on the calling thread.
        getPrefs(context).edit().putString(key, value).commit();
    }

}
