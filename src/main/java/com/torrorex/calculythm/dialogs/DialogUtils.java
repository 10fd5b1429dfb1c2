/*
 * Builds the app's two simple popups on top of a FragmentActivity: an error notice with one OK
 * button, and a feedback form with send and cancel buttons. showError turns a message key into
 * text in two steps, first key to index and then index to text. It then either shows a localized
 * string, or shows the generic unknown-error string and writes the real text to the Crashlytics
 * log. showFeedbackDialog links an EditText capped at 500 characters to a live counter and to the
 * send button's enabled state, and hands non-blank text to FeedbackUploader along with the dialog.
 * The one static field, sendEnabled, is shared by every feedback dialog and is reset each time one
 * opens.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.exchange.FeedbackUploader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

/**
 * Has only static methods, and each call builds a new Dialog for the given activity, so
 * sendEnabled is the only state kept between calls.
 */
public class DialogUtils {
    /**
     * Holds the last enabled state pushed to the send button, so the text watcher calls setEnabled
     * only when the text flips between blank and non-blank. Being static, it is shared by all
     * feedback dialogs.
     */
    private static boolean sendEnabled;

    /**
     * errorMessage is expected to be one of the error_mess_* keys. A null key makes the String
     * switch throw NullPointerException, while any unmatched key still opens the dialog with the
     * generic text.
     */
    public static void showError(final FragmentActivity activity, final String errorMessage) {
        // Used by every localized branch and by the fallback text.
        final Resources res = activity.getResources();

        final Dialog dialog = new Dialog(activity);
        // Removes the dim overlay behind the popup. requireNonNull throws right away if the dialog
        // has no window, and the plain getWindow call on the next line relies on that check.
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With a transparent window background, only the layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_warning_error_ok);
        // Taps outside the popup do not close it, so it closes through the OK button or the system
        // back action.
        dialog.setCanceledOnTouchOutside(false);
        // introTV receives the final message and must exist in popup_warning_error_ok, or the
        // setText calls below throw.
        final TextView introTV = dialog.findViewById(R.id.introTV);

        // Set in every branch of the second switch, including default, so it always has a value
        // before it is read.
        String out;
        // Only localized messages are shown; the others are logged instead
        boolean showInDialog = false;

        // A new error key must be added to both switches with the same index. Otherwise it gets -1
        // and ends in the default branch, which logs "Invalid error case".
        int switchIndex;
        switch (errorMessage) {
            case "error_mess_unknown_fail":                     switchIndex = 0; break;
            case "error_mess_play_services":                    switchIndex = 1; break;
            case "error_mess_insert_calc":                      switchIndex = 2; break;
            case "error_mess_insert_var":                       switchIndex = 3; break;
            case "error_mess_invalid_entry":                    switchIndex = 4; break;
            case "error_mess_closing_brackets":                 switchIndex = 5; break;
            case "error_mess_uneven_brackets":                  switchIndex = 6; break;
            case "error_mess_calc_not_possible":                switchIndex = 7; break;
            case "error_mess_first_expr_invalid":               switchIndex = 8; break;
            case "error_mess_oper_req_after_nr":                switchIndex = 9; break;
            case "error_mess_nr_brckt_req_after_open":          switchIndex = 10; break;
            case "error_mess_oper_brckt_req_after_close":       switchIndex = 11; break;
            case "error_mess_nr_brckt_req_after_oper":          switchIndex = 12; break;
            case "error_mess_unknown_error":                    switchIndex = 13; break;
            case "error_mess_unknown_error_with_report":        switchIndex = 14; break;
            case "error_mess_div_by_zero":                      switchIndex = 15; break;
            case "error_mess_unknown_oper":                     switchIndex = 16; break;
            case "error_mess_convert_input_no_nr":              switchIndex = 17; break;
            case "error_mess_preceeding_zero":                  switchIndex = 18; break;
            case "error_mess_failed_zero_neg":                  switchIndex = 19; break;
            case "error_mess_failed_neg_one_over_one":          switchIndex = 20; break;
            case "error_mess_oper_unsupported":                 switchIndex = 21; break;
            case "error_mess_failed_percentage":                switchIndex = 22; break;
            case "error_mess_failed_negative":                  switchIndex = 23; break;
            case "error_mess_calc_not_found":                   switchIndex = 24; break;
            case "error_mess_var_not_found":                    switchIndex = 25; break;
            case "error_mess_ref_not_found":                    switchIndex = 26; break;
            case "error_mess_invalid_converter_selected":       switchIndex = 27; break;
            case "error_mess_multiple_digits":                  switchIndex = 28; break;
            case "error_mess_update_failed":                    switchIndex = 29; break;
            case "error_mess_no_internet_exch":                 switchIndex = 30; break;
            case "error_mess_fail_refactor_calc":               switchIndex = 31; break;
            case "error_mess_out_of_bounds":                    switchIndex = 32; break;
            case "error_mess_general_error":                    switchIndex = 33; break;
            case "error_mess_incons_results":                   switchIndex = 34; break;
            case "error_mess_calc_nested_failed":               switchIndex = 35; break;
            case "error_mess_calc_remaining_brckts":            switchIndex = 36; break;
            case "error_mess_no_calc_present":                  switchIndex = 37; break;
            case "error_mess_no_result_present":                switchIndex = 38; break;
            case "error_mess_invalid_oper_pos":                 switchIndex = 39; break;
            case "error_mess_trans_mult_results":               switchIndex = 40; break;
            case "error_mess_parser_fail_init_conv":            switchIndex = 41; break;
            case "error_mess_parser_fail_conv_posmin":          switchIndex = 42; break;
            // Any key not listed above gets -1, which only the default branch of the next switch
            // handles.
            default:                                            switchIndex = -1; break;
        }

        // Cases 0 to 32 read localized strings and set showInDialog. Cases 33 to 42 and default
        // use fixed English text and leave it false. Example: "error_mess_div_by_zero" gives index
        // 15, so the localized division-by-zero string is shown.
        switch (switchIndex) {
            case 0:
                out = res.getString(R.string.error_mess_unknown_fail);
                showInDialog = true;
                break;
            case 1:
                out = res.getString(R.string.error_mess_play_services);
                showInDialog = true;
                break;
            case 2:
                out = res.getString(R.string.error_mess_insert_calc);
                showInDialog = true;
                break;
            case 3:
                out = res.getString(R.string.error_mess_insert_var);
                showInDialog = true;
                break;
            case 4:
                out = res.getString(R.string.error_mess_invalid_entry);
                showInDialog = true;
                break;
            case 5:
                out = res.getString(R.string.error_mess_closing_brackets);
                showInDialog = true;
                break;
            case 6:
                out = res.getString(R.string.error_mess_uneven_brackets);
                showInDialog = true;
                break;
            case 7:
                out = res.getString(R.string.error_mess_calc_not_possible);
                showInDialog = true;
                break;
            case 8:
                out = res.getString(R.string.error_mess_first_expr_invalid);
                showInDialog = true;
                break;
            case 9:
                out = res.getString(R.string.error_mess_oper_req_after_nr);
                showInDialog = true;
                break;
            case 10:
                out = res.getString(R.string.error_mess_nr_brckt_req_after_open);
                showInDialog = true;
                break;
            case 11:
                out = res.getString(R.string.error_mess_oper_brckt_req_after_close);
                showInDialog = true;
                break;
            case 12:
                out = res.getString(R.string.error_mess_nr_brckt_req_after_oper);
                showInDialog = true;
                break;
            case 13:
                out = res.getString(R.string.error_mess_unknown_error);
                showInDialog = true;
                break;
            case 14:
                out = res.getString(R.string.error_mess_unknown_error_with_report);
                showInDialog = true;
                break;
            case 15:
                out = res.getString(R.string.error_mess_div_by_zero);
                showInDialog = true;
                break;
            case 16:
                out = res.getString(R.string.error_mess_unknown_oper);
                showInDialog = true;
                break;
            case 17:
                out = res.getString(R.string.error_mess_convert_input_no_nr);
                showInDialog = true;
                break;
            case 18:
                out = res.getString(R.string.error_mess_preceeding_zero);
                showInDialog = true;
                break;
            case 19:
                out = res.getString(R.string.error_mess_failed_zero_neg);
                showInDialog = true;
                break;
            case 20:
                out = res.getString(R.string.error_mess_failed_neg_one_over_one);
                showInDialog = true;
                break;
            case 21:
                out = res.getString(R.string.error_mess_oper_unsupported);
                showInDialog = true;
                break;
            case 22:
                out = res.getString(R.string.error_mess_failed_percentage);
                showInDialog = true;
                break;
            case 23:
                out = res.getString(R.string.error_mess_failed_negative);
                showInDialog = true;
                break;
            case 24:
                out = res.getString(R.string.error_mess_calc_not_found);
                showInDialog = true;
                break;
            case 25:
                out = res.getString(R.string.error_mess_var_not_found);
                showInDialog = true;
                break;
            case 26:
                out = res.getString(R.string.error_mess_ref_not_found);
                showInDialog = true;
                break;
            case 27:
                out = res.getString(R.string.error_mess_invalid_converter_selected);
                showInDialog = true;
                break;
            case 28:
                out = res.getString(R.string.error_mess_multiple_digits);
                showInDialog = true;
                break;
            case 29:
                out = res.getString(R.string.error_mess_update_failed);
                showInDialog = true;
                break;
            case 30:
                out = res.getString(R.string.error_mess_no_internet_exch);
                showInDialog = true;
                break;
            case 31:
                out = res.getString(R.string.error_mess_fail_refactor_calc);
                showInDialog = true;
                break;
            case 32:
                out = res.getString(R.string.error_mess_out_of_bounds);
                showInDialog = true;
                break;
            // From this case on, the text is not localized and never reaches the user. For
            // example, "error_mess_no_result_present" gives 38, the dialog shows the generic text,
            // and "No result present" is logged.
            case 33:
                out = "General error, likely caused by incorrect number of opening & closing brackets/parenthesis";
                break;
            case 34:
                out = "Inconsistent calculation results (multiple results recorded)";
                break;
            case 35:
                out = "Calculation failed after solving equations between brackets";
                break;
            case 36:
                out = "Calculation contained remaining brackets, no full calculation possible";
                break;
            case 37:
                out = "No calculation present";
                break;
            case 38:
                out = "No result present";
                break;
            case 39:
                out = "Invalid position of operator, cannot perform calculation";
                break;
            case 40:
                out = "Transformation requested but multiple calculation results present";
                break;
            case 41:
                out = "Parser failed to generate conversion factor";
                break;
            case 42:
                out = "Parser failed to convert unary minus";
                break;
            // Reached only for index -1, that is, a key that the first switch does not list.
            default:
                out = "Invalid error case";
                break;
        }

        // True only for indexes 0 to 32.
        if (showInDialog) {
            introTV.setText(out);
        } else {
            // The fallback is the same localized string that index 13 shows directly.
            introTV.setText(res.getString(R.string.error_mess_unknown_error));
            // The real text goes only to the Crashlytics log, behind a fixed prefix that marks
            // these entries as errors that were not displayed.
            FirebaseCrashlytics.getInstance().log("Dialogs_Info ErrorMessage: not displayed in dialog, following error occurred: " + out);
        }

        // OK only dismisses the popup; nothing is reported back to the caller.
        dialog.findViewById(R.id.okButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Called last, so the text and the listener are in place before the popup appears.
        dialog.show();
    }

    /**
     * Opens the feedback form. Blank or whitespace-only input never reaches FeedbackUploader,
     * because the send handler trims the text and sends only if something is left.
     */
    public static void showFeedbackDialog(final FragmentActivity activity) {
        // Same window setup as showError: no dim, a transparent background, and no closing on an
        // outside touch.
        final Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_feedback);
        dialog.setCanceledOnTouchOutside(false);
        // Read later by the text watcher to pick the counter colors.
        final Resources res = activity.getResources();

        // Get all view elements
        final TextView sendButton = dialog.findViewById(R.id.sendButtonTV);
        // The filters and the text watcher are attached to this field below, before the dialog is
        // shown.
        final EditText feedbackEntry = dialog.findViewById(R.id.feedbackET);
        // Displays the count as "n/500".
        final TextView countTV =  dialog.findViewById(R.id.numberCharTV);
        // Cancel only dismisses, so nothing typed is sent.
        dialog.findViewById(R.id.cancelButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so leading and trailing spaces are neither sent nor counted as content:
                // "  hi " is sent as "hi".
                String input = feedbackEntry.getText().toString().trim();

                // If the trimmed text is empty, the tap does nothing and the dialog stays visible.
                if (!input.isEmpty() && !input.equals("")) {
                    // Hidden rather than dismissed, because the same dialog object is passed on to
                    // sendFeedbackOrRating. The float -99f and false are fixed arguments of this
                    // call.
                    dialog.hide();
                    FeedbackUploader.sendFeedbackOrRating(activity, dialog, -99f, input, false);
                }
            }
        });

        // Char control
        final int maxChar = 500;
        final String firstPart = "0" + "/";
        final String combined = firstPart + maxChar;
        // The counter starts at "0/500" before any typing.
        countTV.setText(combined);
        // Reset because the static flag may still be true from an earlier feedback dialog. If it
        // stayed true, the first non-blank keystroke would not count as a flip and setEnabled
        // would not be called.
        sendEnabled = false;

        // onTextChanged and afterTextChanged run the same blank check on each edit. For the same
        // text, the second pass normally finds no flip and calls nothing.
        feedbackEntry.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field again instead of using s and trims it, so the counter
                // below counts trimmed characters.
                String input = feedbackEntry.getText().toString().trim();
                boolean changed = false;

                // changed is set only on a flip between blank and non-blank, so setEnabled is not
                // called on every keystroke.
                if (input.isEmpty() || input.equals("")) {
                    if (sendEnabled) {
                        sendEnabled = false;
                        changed = true;
                    }
                } else if (!sendEnabled) {
                    sendEnabled = true;
                    changed = true;
                }

                if (changed) {
                    // The enabled state is applied only while the button is visible. A flip made
                    // while it is hidden or gone is recorded in sendEnabled but not applied to the
                    // button.
                    if (sendButton.getVisibility() == View.VISIBLE) {
                        sendButton.setEnabled(sendEnabled);
                    }
                }

                // The counter uses the trimmed length, while LengthFilter caps the raw text at
                // 500. So " abc " shows "3/500".
                String firstPart = input.length() + "/";
                String combined = firstPart + maxChar;

                countTV.setText(combined);

                // Red appears only when the trimmed length is exactly 500, which needs 500
                // characters with no leading or trailing whitespace. Any other length, including
                // after a deletion, switches back to the darker grey.
                if (input.length() == maxChar) {
                    countTV.setTextColor(res.getColor(R.color.transparent_red, activity.getTheme()));
                } else {
                    countTV.setTextColor(res.getColor(R.color.textcolor_grey_10dark, activity.getTheme()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the onTextChanged check on the text after the edit is complete.
                String input = feedbackEntry.getText().toString().trim();
                boolean changed = false;

                if (input.isEmpty() || input.equals("")) {
                    if (sendEnabled) {
                        sendEnabled = false;
                        changed = true;
                    }
                } else if (!sendEnabled) {
                    sendEnabled = true;
                    changed = true;
                }

                if (changed) {
                    if (sendButton.getVisibility() == View.VISIBLE) {
                        sendButton.setEnabled(sendEnabled);
                    }
                }
            }
        });

        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return null;
            }
        };
        // The LengthFilter stops input at 500 raw characters, spaces included.
        feedbackEntry.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(maxChar) });
        // Shown only after the listeners and filters are attached, so the first keystroke is
        // already counted and limited.
        dialog.show();
    }
}
