/*
 * Switches the calculator screen between the banner and its noBannerView placeholder as Google
 * Mobile Ads reports load results. A failed load with an internal or network error code opens a
 * warning dialog when connectivity cannot be confirmed. The dialog's offline button just closes
 * it. Its try-again button passes this listener to RetryClickListener, which reloads the same
 * AdView with the stored AdRequest after a delay. The fragment, view and request sit in
 * package-visible final fields, which those helpers read.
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

class BannerAdListener extends AdListener {

    final CalculatorFragment fragment;
    final AdView adView;
    /**
     * Kept next to adView so a retry can send this same request again; RetryAdLoadTask reaches
     * both through RetryClickListener.listener.
     */
    final AdRequest adRequest;

    BannerAdListener(CalculatorFragment fragment, AdView adView, AdRequest adRequest) {
        this.fragment = fragment;
        this.adView = adView;
        this.adRequest = adRequest;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // Hide the ad view if visible.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.GONE);
        }

        // Show the noBannerView if it's not already visible.
        if (fragment.noBannerView.getVisibility() != View.VISIBLE) {
            fragment.noBannerView.setVisibility(View.VISIBLE);
        }

        int outerErrorCode = adError.getCode(); // Outer ad error code.

        // For error codes 0 and 2, show a network error popup if the device is offline.
        if (outerErrorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || outerErrorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            // Starts false, so a lookup that throws or finds no ConnectivityManager counts as
            // offline and the popup is shown.
            boolean onlineStatus = false;
            try {
                // requireNonNull throws when the fragment has no activity; the catch below absorbs
                // that, and onlineStatus stays false.
                ConnectivityManager connectivityManager = (ConnectivityManager) Objects.requireNonNull(fragment.getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A network that is still connecting counts as online, so no popup is shown
                    // for it.
                    onlineStatus = networkInfo != null && networkInfo.isConnectedOrConnecting();
                }
            } catch (Exception e) {
                // Online status not found. Show the error popup.
            }

            // A fragment no longer in its activity shows no dialog.
            if (!onlineStatus && fragment.getActivity() != null) {
                final Dialog errorDialog = new Dialog(Objects.requireNonNull(fragment.getActivity()));
                // With dimming off and a transparent window background, only the popup layout is
                // drawn over the screen.
                Objects.requireNonNull(errorDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                errorDialog.setContentView(R.layout.popup_warning_network);
                // Outside taps do not close it; the offline and try-again buttons do.
                errorDialog.setCanceledOnTouchOutside(false);
                Resources res = fragment.getActivity().getResources();
                TextView warningText = errorDialog.findViewById(R.id.messageMainTV);
                warningText.setText(res.getString(R.string.network_error_mess_no_sub_no_exch));

                // Enable the offline button, which closes the dialog.
                TextView offlineButton = errorDialog.findViewById(R.id.offlineButtonTV);
                offlineButton.setEnabled(true);
                errorDialog.findViewById(R.id.offlineButtonTV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        errorDialog.dismiss();
                    }
                });

                // RetryClickListener dismisses this dialog and reloads the same AdView with the
                // stored request 10 seconds later.
                errorDialog.findViewById(R.id.tryAgainButtonTV).setOnClickListener(new RetryClickListener(this, errorDialog));
                errorDialog.show();
            }
        }
    }

    /**
     * Success reverses the failure path: the banner shows and the placeholder hides, and each
     * check skips a view already in the wanted state.
     */
    @Override
    public void onAdLoaded() {
        // Hide the no-banner view if visible.
        if (fragment.noBannerView.getVisibility() == View.VISIBLE) {
            fragment.noBannerView.setVisibility(View.GONE);
        }

        // Show the ad view if it's not already visible.
        if (adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdOpened() {
    }
}
