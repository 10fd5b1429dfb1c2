/*
 * Try-again handler for the network warning dialog: it closes the dialog and posts a
 * RetryRunnable, which reloads the banner held by the given AdLoadListener ten seconds later.
 */
package com.torrorex.calculythm.converter;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class ConverterBannerRetryClickListener implements View.OnClickListener {
    final AdLoadListener adLoadListener;
    final Dialog dialog;
    ConverterBannerRetryClickListener(AdLoadListener adLoadListener, Dialog dialog) {
        this.adLoadListener = adLoadListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();

        // Retry loading the banner after a 10 second delay
        Handler handler = new Handler();
        handler.postDelayed(new RetryRunnable(this), 10000L);
    }
}
