/*
 * Holds one interstitial ad's fields, as filled from the server XML, plus its current state, which
 * starts at LOADING. setState is the one place the state changes. It calls the single
 * StatusListener synchronously on the caller's thread for every assignment, even a repeat of the
 * same value. setJumpInfo splits a "packages|url" string into the click URL and the first
 * installed target package.
 */
package com.bratelio.android.core;

import android.content.Context;

class InterstitialAdItem {

    private String adId = "";
    private String type = "";
    private String imageUrl = "";
    private String clickUrl = "";
    private String packageName = "";
    private String targetPackage = "";
    private String coverName = "";
    private String screenOrientation = "portrait";

    private int state = BratelioInterstitialAd.INTERSTITIAL_LOADING;

    private String trackUrl = "";

    private long curTime = 0, cacheTime = 0;

    public interface StatusListener {
        void onChange(int state);
    }

    /**
     * Only one listener is held; setStatusListener replaces any earlier one.
     */
    private StatusListener statusListener = null;

    public InterstitialAdItem() {

    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setType(String value) {
        type = value;
    }

    public void setImageUrl(String value) {
        imageUrl = value;
    }

    /**
     * Example: "com.x|U" with com.x not installed sets clickUrl to U and targetPackage to "", so
     * the click intent has no package. Input without exactly two pipe-separated parts changes
     * nothing.
     */
    public void setJumpInfo(Context context, String urlString) {
        if (urlString.equals("")) {
            return;
        }

        String[] jumpInfos = urlString.split("\\|");
        if (jumpInfos.length != 2) {
            return;
        }

        clickUrl = jumpInfos[1];

        String[] packages = jumpInfos[0].split(",");
        for (int i = 0; i < packages.length; i++) {
            if (context.getPackageManager().getLaunchIntentForPackage(packages[i]) != null) {
                targetPackage = packages[i];
                return;
            }
        }

        targetPackage = "";
    }

    public void setPackageName(String value) {
        packageName = value;
    }

    /**
     * The field is assigned before the callback, so getState inside onChange already returns the
     * new value.
     */
    public void setState(int value) {
        state = value;
        if (statusListener != null) statusListener.onChange(state);
    }

    public void setCurTime(String value) {
        // Parsed as a base-10 long; "123" gives 123. An empty or non-numeric value throws
        // NumberFormatException to the caller, and a null value does too.
        curTime = Long.parseLong(value, 10);
    }

    public void setCacheTime(String value) {
        // Parsed the same way as setCurTime, with the same NumberFormatException on an empty or
        // non-numeric value.
        cacheTime = Long.parseLong(value, 10);
    }

    public void setTrackUrl(String value) {
        trackUrl = value;
    }

    public void setCoverName(String value) {
        coverName = value;
    }

    public void setScreenOrientation(String value) {
        screenOrientation = value;
    }

    public void setStatusListener(StatusListener s) {
        statusListener = s;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public String getCoverName() {
        return coverName;
    }

    public String getScreenOrientation() {
        return screenOrientation;
    }

    public int getState() {
        return state;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public long getCurTime() {
        return curTime;
    }

    public long getCacheTime() {
        return cacheTime;
    }

}
