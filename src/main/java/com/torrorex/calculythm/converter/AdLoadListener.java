/*
 * Reacts to the outcome of a banner request started by ConverterFragment: a loaded banner takes
 * the place of the fragment's noBannerTV fallback text, and a failed load hides the banner and
 * shows that text again. If the failure code is an internal or network error and the device
 * reports no active connection, a warning dialog opens. Its try-again button passes this listener
 * to ConverterBannerRetryClickListener, which later reloads the same AdView with the same
 * AdRequest through RetryRunnable.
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

class AdLoadListener extends AdListener {

    /**
     * Fragment whose noBannerTV is toggled and whose activity hosts the warning dialog; noBannerTV
     * is read directly, so it must be bound before any ad callback arrives.
     */
    final ConverterFragment fragment;
    /**
     * The view and request are kept together so RetryRunnable can repeat exactly this request on
     * exactly this view.
     */
    final AdView adView;
    final AdRequest adRequest;

    AdLoadListener(ConverterFragment converterFragment, AdView bannerAdView,
                   AdRequest adRequestBanner) {
        this.fragment = converterFragment;
        this.adView = bannerAdView;
        this.adRequest = adRequestBanner;

    }

    @Override
    public void onAdLoaded() {
        // Show the banner in place of the fallback text
        if (fragment.noBannerTV.getVisibility() == View.VISIBLE) {
            fragment.noBannerTV.setVisibility(View.GONE);
        }
        // Each visibility changes only when it differs, so a repeated load or failure leaves an
        // already correct layout untouched.
        if (adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // Code to be executed when an ad request fails.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.GONE);
        }
        if (fragment.noBannerTV.getVisibility() != View.VISIBLE) {
            fragment.noBannerTV.setVisibility(View.VISIBLE);
        }

        // Only internal and network error codes lead to the connectivity check; any other failure
        // just leaves the fallback text showing.
        int internetErrorCode = adError.getCode();
        if (internetErrorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || internetErrorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            boolean internetAvailable = false;
            // Any exception while reading connectivity leaves internetAvailable false. This
            // includes requireNonNull throwing for a fragment without an activity.
            try {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) Objects.requireNonNull(fragment.getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                    // isConnectedOrConnecting also counts a connection that is still being set up
                    // as available, so no dialog appears in that case.
                    internetAvailable = (netInfo != null && netInfo.isConnectedOrConnecting());
                }
            } catch (Exception ignore) { }

            // A fragment no longer in its activity shows no dialog.
            if (!internetAvailable && fragment.getActivity() != null) {
                final Dialog warningDialog = new Dialog(Objects.requireNonNull(fragment.getActivity()));
                // The window neither dims what lies behind it nor draws its own background, so the
                // popup_warning_network layout supplies all of the visuals.
                Objects.requireNonNull(warningDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                warningDialog.setContentView(R.layout.popup_warning_network);
                // Touches outside the dialog do not close it, which leaves the two buttons as the
                // way to answer it.
                warningDialog.setCanceledOnTouchOutside(false);
                Resources resources = fragment.getActivity().getResources();
                String rateErrorMessage = resources.getString(R.string.network_error_mess_no_sub_no_exch);
                TextView messageTV = warningDialog.findViewById(R.id.messageMainTV);
                messageTV.setText(rateErrorMessage);

                TextView offLineButtonTV = warningDialog.findViewById(R.id.offlineButtonTV);
                // The offline button only closes the dialog; the banner stays hidden and no retry
                // is scheduled.
                offLineButtonTV.setEnabled(true);
                offLineButtonTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        warningDialog.dismiss();
                    }
                });

                // Try again hands over this listener so the delayed retry can reach adView and
                // adRequest.
                warningDialog.findViewById(R.id.tryAgainButtonTV).setOnClickListener(new ConverterBannerRetryClickListener(this, warningDialog));
                warningDialog.show();
            }
        }
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdOpened() {
    }
}
