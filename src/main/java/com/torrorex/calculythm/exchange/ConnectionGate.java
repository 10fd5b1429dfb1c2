/*
 * Checks for an active network and reports the result to a TextCallback as "Connected", "Offline"
 * or "Delayed". The caller's tag and payload are passed along, so one callback can tell requests
 * apart. When connected, the callback runs at once; otherwise a warning dialog is shown, and the
 * callback runs when the user taps one of its two buttons.
 */
package com.torrorex.calculythm.exchange;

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
import com.torrorex.calculythm.callbacks.TextCallback;

import java.util.Objects;

public class ConnectionGate {

    /**
     * Uses the context itself as the callback, so the context must implement TextCallback or the
     * cast throws.
     */
    public static void checkConnection(final Context context, final String callerTag, final String payload) {
        checkConnection(context, (TextCallback) context, callerTag, payload);
    }

    public static void checkConnection(final Context context, final TextCallback listener, final String callerTag, final String payload) {
        final Dialog networkWarning;
        boolean isNetworkConnected;

        // Any failure here, such as a missing network-state permission, counts as offline instead
        // of propagating.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager != null ?
                    connectivityManager.getActiveNetworkInfo() : null;
            isNetworkConnected = activeNetworkInfo != null &&
                    activeNetworkInfo.isConnectedOrConnecting();

        } catch (Exception e) {
            isNetworkConnected = false;
        }

        if (!isNetworkConnected) {

            networkWarning = new Dialog(context);
            // Clears the dim and makes the window background transparent, so only the layout's own
            // content shows over the screen.
            Objects.requireNonNull(networkWarning.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            networkWarning.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            networkWarning.setContentView(R.layout.popup_warning_network);
            // Neither taps outside the dialog nor the back key close it, so the user has to pick a
            // button and the listener always gets an answer.
            networkWarning.setCanceledOnTouchOutside(false);
            networkWarning.setCancelable(false);
            Resources resources = context.getResources();

            TextView messageMainTV = networkWarning.findViewById(R.id.messageMainTV);
            messageMainTV.setText(resources.getString(R.string.network_error_mess_no_sub_no_exch));

            TextView offlineButtonTV = networkWarning.findViewById(R.id.offlineButtonTV);
            offlineButtonTV.setEnabled(true);
            offlineButtonTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onConnectionChecked("Offline", callerTag, payload);
                    networkWarning.dismiss();
                }
            });

            TextView tryAgainButtonTV = networkWarning.findViewById(R.id.tryAgainButtonTV);
            tryAgainButtonTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Try again only reports Delayed. This method does not check the network
                    // again, so any retry is up to the callback.
                    listener.onConnectionChecked("Delayed", callerTag, payload);
                    networkWarning.dismiss();
                }
            });

            networkWarning.show();

        } else {
            listener.onConnectionChecked("Connected", callerTag, payload);
        }
    }
}
