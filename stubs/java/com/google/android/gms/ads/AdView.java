/*
 * Stand-in for Google Mobile Ads' AdView (a banner). An empty view whose every load answers
 * "no fill": onAdFailedToLoad with AdRequest.ERROR_CODE_NO_FILL, delivered on the main thread to
 * the listener set at that time.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Fetches nothing, unlike the real AdView; every load reports no fill.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "banner " + adUnitId + " (" + adSize + "): no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdRequest.ERROR_DOMAIN));
                }
            }
        });
    }
}
