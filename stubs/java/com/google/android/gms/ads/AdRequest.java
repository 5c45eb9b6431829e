/*
 * Stand-in for the AdMob SDK's ad request (the ad service is not rebuilt here): the project only
 * builds an empty request and hands it to RewardedVideoAd.loadAd.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
