/*
 * Repeats a step after a network failure: "Initial_Key" rebuilds the feature selection dialog from
 * the saved arguments, and any other key reruns showAdSuccessDialog from the manager's current
 * fields.
 */
package com.torrorex.calculythm.editor;

class RetryRunnable implements Runnable {
  final RetryClickListener listener;

  RetryRunnable(RetryClickListener host) {
    this.listener = host;
  }

  public void run() {
    if (listener.key.equals("Initial_Key")) {
      RetryClickListener base = listener;
      base.manager.showFeatureSelectionDialog(base.settings, base.featureList, base.accessWindow, base.adDurations);
      return;
    }
    RewardedAdManager manager = listener.manager;
    manager.showAdSuccessDialog(manager.activity, manager.sourceScreen, manager.adsRemaining, manager.adMinutes, manager.adSlot, manager.unlockState);
  }
}
