/*
 * Static entry point that forwards each call to a singleton manager or helper. It covers start-up,
 * gift-ad loading, registering the update listener, reading the device ID, and reading stored
 * config values with a fallback default.
 */
package com.bratelio.android.core;

import android.content.Context;

public class BrateLio {

    public static void init(Context appContext) {
        CoreManager.getInstance().start(appContext);
    }

    public static void loadGiftAd(Context context, BrateLioListener.GiftAdListener listener) {
        GiftAdLoader.getInstance().init(context, listener);
    }

    public static void setUpdateMessageListener(BrateLioListener.UpdateMessageListener listener) {
        UpdateManager.getInstance().setListener(listener);
    }

    public static String getUID() {
        return AppUtils.getDeviceId();
    }

    public static String getConfig(Context context, String key, String defaultValue) {
        return ConfigStore.getValue(context, key, defaultValue);
    }

}
