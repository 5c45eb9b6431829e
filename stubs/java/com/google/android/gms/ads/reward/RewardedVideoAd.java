/*
 * Stand-in for the AdMob SDK's rewarded video ad (the ad service is not rebuilt here). loadAd
 * drops the ad it held and "loads" at once, or fails for an empty unit id; show plays opened,
 * started, rewarded and closed and uses up the loaded ad. Every callback reaches the listener on
 * the main thread, as the real service's do.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private static final String TAG = "RewardedVideoAd";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String unitId, com.google.android.gms.ads.AdRequest request) {
        Log.i(TAG, "loadAd " + unitId);
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (unitId == null || unitId.isEmpty()) {
                    listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded = true;
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded || listener == null) return;
        loaded = false;
        final RewardedVideoAdListener l = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoStarted();
                l.onRewarded(new RewardItem() { });
                l.onRewardedVideoAdClosed();
            }
        });
    }

    public void resume(Context context) {
        Log.i(TAG, "resume");
    }

    public void pause(Context context) {
        Log.i(TAG, "pause");
    }

    /** Drops the listener and the loaded ad: nothing is reported after this. */
    public void destroy(Context context) {
        Log.i(TAG, "destroy");
        listener = null;
        loaded = false;
    }
}
