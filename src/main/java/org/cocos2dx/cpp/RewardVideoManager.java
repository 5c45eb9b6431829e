/*
 * Puts one AdMob rewarded video ad behind static calls on a lazily created singleton.
 * initAdmobRewardVideo stores the unit ID and listener, registers callbacks and starts the first
 * load. hasRewardVideo reports whether an ad has loaded. If none has, it schedules a load, so
 * callers must ask again later. show plays the ad only when it is loaded. A loading flag and a
 * loaded flag are shared by the load routine and the callbacks.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardVideoManager {
    private static RewardVideoManager instance;

    /**
     * Every static entry point goes through this instance, so they all share the same ad object
     * and flags.
     */
    private static synchronized RewardVideoManager getInstance() {
        if (instance == null) {
            instance = new RewardVideoManager();
        }
        return instance;
    }

    /**
     * Called from the AdMob onRewarded callback once the user has earned the reward.
     */
    public static interface RewardListener {
        public void onReward();
    }

    //Admob
    private RewardedVideoAd mAdmobRewardVideoAd;
    private String mAdmobRewardId = "";
    private RewardListener  mAdmobRewardListener;
    private boolean mIsAdmobRewardAdLoading = false;
    private boolean mAdmobRewardAdLoaded = false;

    private RewardListener  mVungleRewardListener;


    //MobVista
    private boolean mIsMobVistaRewardAdLoading = false;
    private boolean mMobVistaRewardAdLoaded = false;
    private String mMobUnitId;
    private String mMobRewardId;

    private RewardListener mMobVistaRewardListener;

    public RewardVideoManager() { }

    /*!
    * 是否有reward video
    */
    public static boolean hasRewardVideo(Activity activity) {
        return getInstance().hasRewardVideoAd(activity);
    }

    /*!
    * 显示Reward Video
    */
    public static void show() {
        getInstance().showRewardVideo();
    }


    // 判断是否有广告, 如果没有则提前加载，下次进来顺延判断
    // 在UI线程中调用loadAdmobRewardedVideoAd()
    private boolean hasRewardVideoAd(Activity activity) {
        // Returns false on the call that starts a load. A true result only appears on a later
        // call, after onRewardedVideoAdLoaded has set the flag.
        boolean result = false;
        if (mAdmobRewardAdLoaded) {
            result = true;
        } else {
            // The posted load does nothing if init has not run or a request is already pending.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadAdmobRewardedVideoAd();
                }
            });
        }

        return result;
    }

    private void showRewardVideo() {
        // Does nothing before initAdmobRewardVideo has created the ad, or while no ad is loaded.
        if (mAdmobRewardVideoAd != null && mAdmobRewardVideoAd.isLoaded()) {
            mAdmobRewardVideoAd.show();
        }
    }

    /////////////////////////// ADMOB ///////////////////////////////////////////

    public static void initAdmobRewardVideo(Context context, String unitId, RewardListener listener) {
        // The unit ID must be set before initAdmobReward, because its first load reads
        // mAdmobRewardId.
        getInstance().mAdmobRewardId = unitId;
        getInstance().mAdmobRewardListener = listener;
        getInstance().initAdmobReward(context);
    }

    public static void initVungleRewardVideo(Context context,String appId,RewardListener listener) {
        getInstance().mVungleRewardListener = listener;
        getInstance().initVungleReward(context,appId);
    }



    private void initAdmobReward(Context context) {
        mAdmobRewardVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mAdmobRewardVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.e("RewardAd","Reward ad loaded!");
                // Clearing the loading flag lets the next loadAdmobRewardedVideoAd call go
                // through.
                mAdmobRewardAdLoaded = true;
                mIsAdmobRewardAdLoading = false;
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.e("RewardAd","Reward ad close!");
                // Starts loading the next ad as soon as one closes, so a fresh ad can be ready for
                // later requests.
                loadAdmobRewardedVideoAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                Log.e("RewardAd","Reward user!");
                // 奖励用户
                if (mAdmobRewardListener != null ) {
                    mAdmobRewardListener.onReward();
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Only the loading flag is reset here, with no retry. The next attempt comes from
                // a later hasRewardVideo call.
                mIsAdmobRewardAdLoading = false;
                Log.e("RewardAd","Reward video ad failed: " + errorCode);
            }
        });

        loadAdmobRewardedVideoAd();
    }

    private void loadAdmobRewardedVideoAd() {
        // The guard drops calls made before init and calls made while a request is pending.
        // Clearing loaded first makes hasRewardVideo report false until this request succeeds.
        if (mAdmobRewardVideoAd != null && !mIsAdmobRewardAdLoading) {
            mIsAdmobRewardAdLoading = true;
            mAdmobRewardAdLoaded = false;
            mAdmobRewardVideoAd.loadAd(mAdmobRewardId, new AdRequest.Builder().build());
        }
    }

    /**
     * Each lifecycle hook does nothing until initAdmobRewardVideo has created the ad.
     */
    public static void onResume(Context context) {
        if (getInstance().mAdmobRewardVideoAd != null) {
            getInstance().mAdmobRewardVideoAd.resume(context);
        }
    }

    public static void onPause(Context context) {
        if (getInstance().mAdmobRewardVideoAd != null) {
            getInstance().mAdmobRewardVideoAd.pause(context);
        }
    }

    public static void onDestroy(Context context) {
        if (getInstance().mAdmobRewardVideoAd != null) {
            getInstance().mAdmobRewardVideoAd.destroy(context);
        }
    }


    //////////////////////////// VUNGLE ///////////////////////////////////////////

    private void initVungleReward(Context context,String appId) {

    }
}
