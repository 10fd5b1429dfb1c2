/*
 * Stand-in for Google Mobile Ads' RewardedAd. Every load answers "no fill"
 * (onRewardedAdFailedToLoad with AdRequest.ERROR_CODE_NO_FILL), so no ad is ever shown and no
 * reward paid, unless a test has armed the next load itself with armNextAd (or
 * armNextAdClosedBeforeReward): each armed ad serves one load, which then reports loaded, and its
 * show opens the ad, pays the armed reward (none for an ad closed before its reward) and closes
 * it. All callbacks arrive on the main thread.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayDeque;
import java.util.Deque;

public class RewardedAd {

    /** Ads armed by a test, served to the next loads in order. */
    private static final Deque<ArmedAd> armedAds = new ArrayDeque<>();

    private final String adUnitId;
    private ArmedAd loadedAd;

    /** Test use only: the next load succeeds and its show pays a reward of this type and amount. */
    public static synchronized void armNextAd(String rewardType, int rewardAmount) {
        armedAds.add(new ArmedAd(rewardType, rewardAmount, true));
    }

    /** Test use only: the next load succeeds and its show is closed before any reward is paid. */
    public static synchronized void armNextAdClosedBeforeReward() {
        armedAds.add(new ArmedAd("", 0, false));
    }

    private static synchronized ArmedAd takeArmedAd() {
        return armedAds.poll();
    }

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Requests nothing, unlike the SDK. An armed ad loads; otherwise the load reports no fill.
     */
    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        final ArmedAd armedAd = takeArmedAd();
        Log.i("RewardedAd", "rewarded " + adUnitId + ": " + (armedAd == null ? "no fill" : "loaded"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (armedAd == null) {
                    loadCallback.onRewardedAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
                } else {
                    loadedAd = armedAd;
                    loadCallback.onRewardedAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loadedAd != null;
    }

    /** Shows the loaded ad once; without a loaded ad nothing happens. */
    public void show(Activity activity, final RewardedAdCallback adCallback) {
        final ArmedAd ad = loadedAd;
        loadedAd = null;
        if (ad == null) {
            return;
        }
        // Shows no UI, unlike the SDK. The activity is ignored, and all three callbacks run in one
        // post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adCallback.onRewardedAdOpened();
                if (ad.paysReward) {
                    adCallback.onUserEarnedReward(ad);
                }
                adCallback.onRewardedAdClosed();
            }
        });
    }

    private static final class ArmedAd implements RewardItem {
        final String type;
        final int amount;
        final boolean paysReward;

        ArmedAd(String type, int amount, boolean paysReward) {
            this.type = type;
            this.amount = amount;
            this.paysReward = paysReward;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public int getAmount() {
            return amount;
        }
    }
}
