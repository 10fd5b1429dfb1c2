package com.torrorex.calculythm;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host set-up, not app code: on Android up to targetSdk 29 a text toast carries the platform's
 * view with its android.R.id.message text, which the app styles through Toast.getView().
 * Robolectric's toast has no view, so this shadow (registered in robolectric.properties) gives
 * text toasts that view.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {

    /**
     * Only text toasts get the view; the TextView carries android.R.id.message, so code that looks
     * up that id in getView() finds the text.
     */
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(message);
        toast.setView(layout);
        return toast;
    }
}
