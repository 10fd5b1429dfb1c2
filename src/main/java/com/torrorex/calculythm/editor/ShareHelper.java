/*
 * Prepares calculation text for leaving the app, either by copying it to the clipboard with a
 * confirmation toast or by sending it through the system share chooser. Both static methods first
 * clean the text the same way. The markup tags for subscript, superscript and small text are
 * removed, "~" becomes a space, and dots or commas are swapped to match MainActivity's decimal
 * separator setting. Nothing is kept between calls.
 */
package com.torrorex.calculythm.editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;

public class ShareHelper {
    /**
     * copyKey picks the toast message and clip label; any key not listed falls back to
     * the general copy strings.
     */
    public static void copyToClipboard(FragmentActivity mainActivity, String copyKey, String copiedValue) {
        Resources resources = mainActivity.getResources();

        // Strip the markup used for subscript, superscript and small text
        copiedValue = copiedValue.replace("!sub@", "");
        copiedValue = copiedValue.replace("!/sub@", "");
        copiedValue = copiedValue.replace("!sup@", "");
        copiedValue = copiedValue.replace("!/sup@", "");
        copiedValue = copiedValue.replace("!small@", "");
        copiedValue = copiedValue.replace("!/small@", "");
        // None of the removed tags contain "~", "." or ",", so the order of these steps does not
        // change the result. For example, "x!sup@2!/sup@~=~4.5" becomes "x2 = 4.5", then "x2 =
        // 4,5" when commas are the setting.
        copiedValue = copiedValue.replace("~", " ");

        // Match the decimal separator to the user's setting
        if (MainActivity.getDecimalSeparator() && copiedValue.contains(".")) {
            // Every dot in the text is replaced, not only those inside numbers.
            copiedValue = copiedValue.replace(".", ",");
        } else if (!MainActivity.getDecimalSeparator() && copiedValue.contains(",")) {
            copiedValue = copiedValue.replace(",", ".");
        }

        String toastText;
        String label;
        // Each known key pairs a toast message with a matching clip label; the label is what
        // ClipData stores as the clip's description.
        switch(copyKey) {
            case "Copy_Calculation_Only_Key":
                toastText = resources.getString(R.string.copy_full_calc_to_clipboard);
                label = resources.getString(R.string.label_copy_full_calc_to_clipboard);
                break;
            case "Copy_Calculation_Result_Key":
                toastText = resources.getString(R.string.copy_calc_result_to_clipboard);
                label = resources.getString(R.string.label_copy_calc_result_to_clipboard);
                break;
            case "Copy_Calculation_And_Result_Key":
                toastText = resources.getString(R.string.copy_full_calc_result_to_clipboard);
                label = resources.getString(R.string.label_copy_full_calc_result_to_clipboard);
                break;
            case "Copy_Conversion_Result_Key":
                toastText = resources.getString(R.string.copy_conv_result_to_clipboard);
                label = resources.getString(R.string.label_copy_conv_result_to_clipboard);
                break;
            case "Copy_Conversion_Full_Key":
                toastText = resources.getString(R.string.copy_full_conv_result_to_clipboard);
                label = resources.getString(R.string.label_copy_full_conv_result_to_clipboard);
                break;
            case "Copy_Variable_Key":
                toastText = resources.getString(R.string.copy_var_to_clipboard);
                label = resources.getString(R.string.label_copy_var_to_clipboard);
                break;
            default:
                toastText = resources.getString(R.string.copy_general_to_clipboard);
                label = resources.getString(R.string.label_copy_general_to_clipboard);
                break;
        }

        ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, copiedValue);
        // setPrimaryClip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clip);

        // The toast is centred on screen with its message centred inside, and its view gets a
        // background drawable and full-width layout parameters.
        Toast copiedToast = Toast.makeText(mainActivity, toastText, Toast.LENGTH_SHORT);
        TextView copiedText = copiedToast.getView().findViewById(android.R.id.message);
        // The message TextView is looked up by the platform id and may be absent, hence the null
        // check before centring it.
        if (copiedText != null) copiedText.setGravity(Gravity.CENTER);
        copiedToast.getView().setBackground(resources.getDrawable(R.drawable.bg_toast_green, mainActivity.getTheme()));
        copiedToast.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        copiedToast.setGravity(Gravity.CENTER, 0, 0);
        copiedToast.show();
    }

    public static void shareText(FragmentActivity mainActivity, String textToShare) {
        Resources resources = mainActivity.getResources();

        // Same cleaning as copyToClipboard, so shared text and copied text read alike.
        textToShare = textToShare.replace("!sub@", "");
        textToShare = textToShare.replace("!/sub@", "");
        textToShare = textToShare.replace("!sup@", "");
        textToShare = textToShare.replace("!/sup@", "");
        textToShare = textToShare.replace("!small@", "");
        textToShare = textToShare.replace("!/small@", "");
        textToShare = textToShare.replace("~", " ");

        if (MainActivity.getDecimalSeparator() && textToShare.contains(".")) {
            textToShare = textToShare.replace(".", ",");
        } else if (!MainActivity.getDecimalSeparator() && textToShare.contains(",")) {
            textToShare = textToShare.replace(",", ".");
        }

        // A plain-text ACTION_SEND intent is wrapped in a chooser titled with the shareUsing
        // string, so the user picks the receiving app each time.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        mainActivity.startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.shareUsing)));
    }
}
