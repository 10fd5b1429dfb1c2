package com.torrorex.calculythm.converter;

/**
 * Reissues the original banner request.
 */
class RetryRunnable implements Runnable {
    final RetryClickListener parentListener;

    RetryRunnable(RetryClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void run() { // Invoked by Handler
        this.parentListener.bannerListener.adView.b(this.parentListener.bannerListener.adRequest);
    }
}
