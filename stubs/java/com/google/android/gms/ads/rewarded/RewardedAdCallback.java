/*
 * Stand-in for Google Mobile Ads' RewardedAdCallback: the events of a shown rewarded ad.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(AdError adError) {
    }

    public void onRewardedAdOpened() {
    }

    public abstract void onUserEarnedReward(RewardItem rewardItem);
}
