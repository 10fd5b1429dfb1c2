/*
 * Retry button of the banner's network warning dialog: it dismisses the dialog, then uses a
 * Handler on the current thread's Looper to post an ExchangeRatesBannerRetryRunnable built from
 * this object, delayed by 10000 ms.
 */
package com.torrorex.calculythm.converter;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class ExchangeRatesBannerRetryClickListener implements View.OnClickListener {
    final ExchangeRatesBannerListener bannerListener;
    final Dialog dialog;

    ExchangeRatesBannerRetryClickListener(ExchangeRatesBannerListener bannerListener, Dialog dialog) {
        super();
        this.bannerListener = bannerListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Remove dialog and return to calculator view
        this.dialog.dismiss();

        // Reload the banner after a delay
        Handler handler = new Handler();
        handler.postDelayed(new ExchangeRatesBannerRetryRunnable(this), 10000); // 10 secs
    }
}
