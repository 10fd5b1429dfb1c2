package com.torrorex.calculythm.converter;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final BannerAdListener listener;
    final Dialog dialog;

    RetryClickListener(BannerAdListener listener, Dialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Close the error dialog and give a new ad request a try.
        dialog.dismiss();

        // Slow the trial rate (retry after 10 seconds).
        Handler handler = new Handler();
        // The 10000 ms delay keeps repeated taps from firing ad requests back to back. The Handler
        // is bound to the current thread's looper.
        handler.postDelayed(new RetryAdLoadTask(this), 10000);
    }
}
