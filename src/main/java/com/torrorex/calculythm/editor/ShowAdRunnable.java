/*
 * Closes the success dialog, then shows the loaded ad on the manager's activity with the shared
 * rewardCallback.
 */
package com.torrorex.calculythm.editor;

class ShowAdRunnable implements Runnable {
  final SubsequentAdCallback callback;

  ShowAdRunnable(SubsequentAdCallback host) {
    this.callback = host;
  }

  public void run() {
    this.callback.dialog.dismiss();
    SubsequentAdCallback base = this.callback;
    base.loader.show(base.manager.activity, base.manager.rewardCallback);
  }
}
