/*
 * Handles the try-again button of the network warning dialog. It closes the dialog and, five
 * seconds later, runs a RetryRunnable that reads the key and the arguments kept in these fields to
 * repeat the step whose ad failed to load.
 */
package com.torrorex.calculythm.editor;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class RetryClickListener implements View.OnClickListener {
  final RewardedAdManager manager;

  final Dialog dialog;

  final String key;

  final CalculatorSettings settings;

  final String featureList;

  final long[] accessWindow;

  final int[] adDurations;

  RetryClickListener(RewardedAdManager manager, Dialog dialog, String key,
      CalculatorSettings settings, String featureList, long[] accessWindow, int[] adDurations) {
    this.manager = manager;
    this.dialog = dialog;
    this.key = key;
    this.settings = settings;
    this.featureList = featureList;
    this.accessWindow = accessWindow;
    this.adDurations = adDurations;
  }

  public void onClick(View v) {
    dialog.dismiss();
    final Handler tryAgainHandler = new Handler();
    tryAgainHandler.postDelayed(new RetryRunnable(this), 5000);
  }
}
