/*
 * Switches the exchange-rate screen between a banner ad and the fragment's noBannerView as ad
 * loads succeed or fail. On an internal or network error code it checks connectivity through
 * ConnectivityManager. If no active network is connected or connecting and the fragment is still
 * attached, it shows a non-dimming network warning dialog. That dialog's retry button gets an
 * ExchangeRatesBannerRetryClickListener built from this listener. The AdView and AdRequest it was
 * created with stay in final fields so that retry path can reach them.
 */
package com.torrorex.calculythm.converter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrorex.calculythm.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

/**
 * The fields are package-private and final, and this whole object is handed to the retry click
 * listener.
 */
class ExchangeRatesBannerListener extends AdListener {
    final AdView adView;
    final AdRequest adRequest;
    final ExchangeRatesFragment fragment;

    ExchangeRatesBannerListener(ExchangeRatesFragment fragment, AdView adView, AdRequest adRequest) {
        super();
        this.fragment = fragment;
        this.adView = adView;
        this.adRequest = adRequest;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // Hide ads view, if visible
        if (adView.getVisibility() == View.VISIBLE)
            adView.setVisibility(View.GONE);
        // noBannerView is assigned in the fragment's onActivityCreated before loadAd runs, so it
        // is set by the time a load result arrives.
        if (fragment.noBannerView.getVisibility() != View.VISIBLE)
            fragment.noBannerView.setVisibility(View.VISIBLE);

        // Error codes 0 and 2: check whether the device is offline
        if (adError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR || adError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            // Stays false when the lookup throws, for example requireNonNull on a fragment with no
            // activity; the getActivity check below still keeps the dialog from opening in that
            // case.
            boolean hasConnection = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(fragment.getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when there is no active network, which
                    // counts as offline here.
                    if(netInfo != null && netInfo.isConnectedOrConnecting())
                        hasConnection = true;
                }
            } catch (Exception e) {
            }

            // Show dialog for network connectivity advice, while the fragment is in its activity
            if (!hasConnection && fragment.getActivity() != null) {
                // Custom dialog
                final Dialog dialog = new Dialog(Objects.requireNonNull(fragment.getActivity()));
                // Without dimming and with a transparent window, the custom layout supplies the
                // whole visible dialog.
                Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.popup_warning_network);
                dialog.setCanceledOnTouchOutside(false);

                // customize dialog layout
                Resources res = fragment.getActivity().getResources();
                final TextView message = dialog.findViewById(R.id.messageMainTV);
                message.setText(res.getString(R.string.network_error_mess_no_sub_no_exch));

                final TextView offlineButton = dialog.findViewById(R.id.offlineButtonTV);
                offlineButton.setEnabled(true);
                offlineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remove dialog and return to calculator view
                        dialog.dismiss();
                    }
                });

                // The retry listener gets both this listener and the dialog, so it can dismiss the
                // dialog before scheduling its retry.
                dialog.findViewById(R.id.tryAgainButtonTV).setOnClickListener(new ExchangeRatesBannerRetryClickListener(this, dialog));

                dialog.show();
            }
        }
    }

    /**
     * Close, leave-application and open events need no handling on this screen.
     */
    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdLoaded() {
        // Ad loaded: hide the no-banner hint and show the ad
        if (fragment.noBannerView.getVisibility() == View.VISIBLE)
            fragment.noBannerView.setVisibility(View.GONE);
        if (adView.getVisibility() != View.VISIBLE)
            adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdOpened() {
    }
}
