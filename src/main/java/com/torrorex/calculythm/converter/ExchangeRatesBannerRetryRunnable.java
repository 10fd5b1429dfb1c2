/*
 * Reloads the banner: when run, it loads the parent click listener's banner ad request into that
 * listener's ad view.
 */
package com.torrorex.calculythm.converter;

class ExchangeRatesBannerRetryRunnable implements Runnable {
    final ExchangeRatesBannerRetryClickListener parentListener;

    ExchangeRatesBannerRetryRunnable(ExchangeRatesBannerRetryClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void run() { // Invoked by Handler
        this.parentListener.bannerListener.adView.loadAd(this.parentListener.bannerListener.adRequest);
    }
}
