/*
 * Posted with a delay by RetryClickListener, it sends the banner's stored AdRequest to the same
 * AdView again.
 */
package com.torrorex.calculythm.converter;

class RetryAdLoadTask implements Runnable {
    final RetryClickListener clickListener;

    RetryAdLoadTask(RetryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        clickListener.listener.adView.loadAd(clickListener.listener.adRequest);
    }
}
