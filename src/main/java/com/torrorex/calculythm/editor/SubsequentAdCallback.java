/*
 * Load callback for each further rewarded ad. Once an ad loads, and only while the manager's
 * adShowing is true, it waits one second and shows it through ShowAdRunnable.
 */
package com.torrorex.calculythm.editor;

import android.app.Dialog;
import android.os.Handler;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

class SubsequentAdCallback extends RewardedAdLoadCallback {
  final RewardedAdManager manager;

  final Dialog dialog;

  final RewardedAd loader;

  SubsequentAdCallback(RewardedAdManager manager, Dialog dialog, RewardedAd loader) {
    this.manager = manager;
    this.dialog = dialog;
    this.loader = loader;
  }

  public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
    super.onRewardedAdFailedToLoad(loadAdError);
    if (loadAdError.getCode() == 2) {
      RewardedAdManager manager = this.manager;
      // Under "Subsequent_Key", a retry reruns showAdSuccessDialog, so the empty feature list and
      // arrays are never read.
      manager.showNetworkErrorDialog("Subsequent_Key", manager.unlockState, "", new long[0],
          new int[0]);
    }
  }

  public void onRewardedAdLoaded() {
    super.onRewardedAdLoaded();
    if (this.manager.adShowing) { // ad is ready, wait a moment before showing it
      final Handler showAfterDelay = new Handler();
      showAfterDelay.postDelayed(new ShowAdRunnable(this), 1000);
    }
  }
}
