/*
 * Repeats a banner load by calling loadAd on the AdView, with the AdRequest, that the
 * AdLoadListener behind the retry click listener holds.
 */
package com.torrorex.calculythm.converter;

class RetryRunnable implements Runnable {
    final ConverterBannerRetryClickListener clickListener;
    RetryRunnable(ConverterBannerRetryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        AdLoadListener loader = clickListener.adLoadListener;
        loader.adView.loadAd(loader.adRequest);
    }
}
