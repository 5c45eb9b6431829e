/*
 * Stand-in for the AdMob SDK's reward description; the project reads none of its members.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
