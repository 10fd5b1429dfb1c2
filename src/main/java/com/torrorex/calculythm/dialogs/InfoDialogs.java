/*
 * Turns an info key into a help popup. showInfo matches the key: three keys go to
 * showLayoutDialog, which has its own layout per key, and the rest go to showTextDialog with a
 * main text and an optional list text taken from string resources. A key matched by no case shows
 * nothing. Both helpers build a new Dialog whose window is not dimmed behind and has a transparent
 * background, and which closes on a touch outside or on its OK button. For the insert key, the
 * layout has three tabs switched by one listener that shows one view group and hides the other
 * two.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrorex.calculythm.R;

import java.util.Objects;

/**
 * Keeps no state between calls; each call creates and shows a new Dialog, so two calls in a row
 * open two popups.
 */
public class InfoDialogs {

    /**
     * whichInfo must not be null, since a switch on a null String throws NullPointerException.
     */
    public static void showInfo(FragmentActivity activity, String whichInfo) {
        // Resources are read once here and used by every text case; the layout cases do not need
        // them.
        Resources res = activity.getResources();
        switch (whichInfo) {
            // These three keys fall through to showLayoutDialog, which switches on the same key
            // again to pick the layout, so a new layout key has to be added to both switches.
            case "Info_Toolbar":
            case "Info_Calc_Insert":
            case "Info_Significant_Zeroes":
                showLayoutDialog(activity, whichInfo);
                break;

            case "Info_Calc_Display":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_display_calculator),
                        res.getString(R.string.tut_info_list_display_calculator));
                break;

            case "Info_Display_Settings":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_disp_settings),
                        res.getString(R.string.tut_info_list_disp_settings));
                break;

            case "Info_SciFunc":
                // Passing an empty list text makes showTextDialog hide the list view, so this
                // popup shows only the main message.
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_scifunc),
                        "");
                break;

            case "Info_Memory":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_memory),
                        res.getString(R.string.tut_info_list_memory));
                break;

            case "Info_Brackets":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_brackets),
                        "");
                break;

            case "Info_Scientific_Notation":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_conv_frag_scinote),
                        "");
                break;

            case "Info_Scientific_Notation_Settings":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_sciNote),
                        res.getString(R.string.tut_info_list_sciNote));
                break;

            case "Info_Calculation_Settings":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_calc_settings),
                        res.getString(R.string.tut_info_list_calc_settings));
                break;

            case "Info_Conv_Categories_Factors":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_conv_cat_fact),
                        "");
                break;

            case "Info_Conv_Display":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_display_converter),
                        "");
                break;

            case "Info_Conv_Insert":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_conv_frag_insert),
                        "");
                break;

            case "Info_Switch_Factors":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_switch),
                        "");
                break;

            case "Info_History":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_history),
                        res.getString(R.string.tut_info_list_history));
                break;

            case "Info_History_Settings":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_hist_settings),
                        "");
                break;

            case "Info_Terms_And_Feedback":
                showTextDialog(activity,
                        res.getString(R.string.tut_info_main_terms_feedback),
                        res.getString(R.string.tut_info_list_terms_feedback));
                break;
        }
    }

    /**
     * textList must not be null: it is compared with equals, so null throws before the dialog is
     * shown. Pass an empty string when there is no list.
     */
    private static void showTextDialog(final FragmentActivity activity, String textTop, String textList) {
        final Dialog dialog = new Dialog(activity);
        // Clearing FLAG_DIM_BEHIND keeps the screen behind undimmed, and the transparent window
        // background leaves only what the layout itself draws visible. requireNonNull throws if
        // the Dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The content view has to be set before the findViewById calls below, which search only
        // the dialog's content.
        dialog.setContentView(R.layout.tut_popup_info_general);
        dialog.setCanceledOnTouchOutside(true);
        TextView main_textView = dialog.findViewById(R.id.main_messageTV);
        TextView list_textView = dialog.findViewById(R.id.list_messageTV);

        main_textView.setText(textTop);
        // An empty list text sets the list view GONE, so it takes no space and the main text
        // stands alone.
        if (textList.equals("")) {
            list_textView.setVisibility(View.GONE);
        } else {
            list_textView.setText(textList);
        }

        // The layout must contain okButtonTV. Dismissing here is one way to close the popup;
        // setCanceledOnTouchOutside gives a second way out.
        dialog.findViewById(R.id.okButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * whichInfo must be one of the three cases below, because the OK button lookup after the
     * switch needs a content view set by one of them.
     */
    private static void showLayoutDialog(final FragmentActivity activity, String whichInfo) {
        final Dialog dialog = new Dialog(activity);
        Objects.requireNonNull(dialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        switch (whichInfo) {
            case "Info_Toolbar":
                // The toolbar popup is a fixed layout; only its OK button is wired below.
                dialog.setContentView(R.layout.tut_popup_info_toolbar);
                break;
            case "Info_Calc_Insert":
                // The insert layout holds three tabs, each owning a view group: six views for
                // inserting items, five for the overview and three for the converter.
                dialog.setContentView(R.layout.tut_popup_info_insert);

                // Views are held in final locals so the anonymous tab listener below can capture
                // them.
                final TextView insertItemsButton = dialog.findViewById(R.id.insertItemsButtonTV);
                final TextView insertItemsTV = dialog.findViewById(R.id.insert_mainTV);
                final TextView refLabelTV = dialog.findViewById(R.id.refLabelTV);
                final ImageView refsIV = dialog.findViewById(R.id.refsIV);
                final TextView refTextTV = dialog.findViewById(R.id.refTextTV);
                final TextView formulaLabelTV = dialog.findViewById(R.id.formLabelTV);
                final TextView formTextTV = dialog.findViewById(R.id.formTextTV);

                TextView overviewButton = dialog.findViewById(R.id.overviewButtonTV);
                final TextView overviewTV = dialog.findViewById(R.id.overview_mainTV);
                final TextView deleteTV = dialog.findViewById(R.id.overview_deleteTV);
                final ImageView deleteIV = dialog.findViewById(R.id.swipeDeleteIV);
                final TextView editTV = dialog.findViewById(R.id.overview_editTV);
                final ImageView editIV = dialog.findViewById(R.id.swipeEditIV);

                TextView converterButton = dialog.findViewById(R.id.converterButtonTV);
                final TextView convTopTV = dialog.findViewById(R.id.converter_topTV);
                final ImageView convIV = dialog.findViewById(R.id.converterIV);
                final TextView convBottomTV = dialog.findViewById(R.id.converter_bottomTV);

                // All fourteen group views start GONE, so until a tab is tapped, only the tab
                // buttons and the rest of the layout show.
                insertItemsTV.setVisibility(View.GONE);
                refLabelTV.setVisibility(View.GONE);
                refsIV.setVisibility(View.GONE);
                refTextTV.setVisibility(View.GONE);
                formulaLabelTV.setVisibility(View.GONE);
                formTextTV.setVisibility(View.GONE);

                overviewTV.setVisibility(View.GONE);
                deleteTV.setVisibility(View.GONE);
                deleteIV.setVisibility(View.GONE);
                editTV.setVisibility(View.GONE);
                editIV.setVisibility(View.GONE);

                convTopTV.setVisibility(View.GONE);
                convIV.setVisibility(View.GONE);
                convBottomTV.setVisibility(View.GONE);

                // Every branch sets the selected state of all three tab buttons and the visibility
                // of all fourteen views, so the result depends only on the tapped tab and never on
                // the previous one. Example: tapping the overview tab selects only that tab, shows
                // its five views and hides the other nine.
                View.OnClickListener tabListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.insertItemsButtonTV) {
                            insertItemsButton.setSelected(true);
                            overviewButton.setSelected(false);
                            converterButton.setSelected(false);

                            insertItemsTV.setVisibility(View.VISIBLE);
                            refLabelTV.setVisibility(View.VISIBLE);
                            refsIV.setVisibility(View.VISIBLE);
                            refTextTV.setVisibility(View.VISIBLE);
                            formulaLabelTV.setVisibility(View.VISIBLE);
                            formTextTV.setVisibility(View.VISIBLE);

                            overviewTV.setVisibility(View.GONE);
                            deleteTV.setVisibility(View.GONE);
                            deleteIV.setVisibility(View.GONE);
                            editTV.setVisibility(View.GONE);
                            editIV.setVisibility(View.GONE);

                            convTopTV.setVisibility(View.GONE);
                            convIV.setVisibility(View.GONE);
                            convBottomTV.setVisibility(View.GONE);
                        } else if (v.getId() == R.id.overviewButtonTV) {
                            insertItemsButton.setSelected(false);
                            overviewButton.setSelected(true);
                            converterButton.setSelected(false);

                            insertItemsTV.setVisibility(View.GONE);
                            refLabelTV.setVisibility(View.GONE);
                            refsIV.setVisibility(View.GONE);
                            refTextTV.setVisibility(View.GONE);
                            formulaLabelTV.setVisibility(View.GONE);
                            formTextTV.setVisibility(View.GONE);

                            overviewTV.setVisibility(View.VISIBLE);
                            deleteTV.setVisibility(View.VISIBLE);
                            deleteIV.setVisibility(View.VISIBLE);
                            editTV.setVisibility(View.VISIBLE);
                            editIV.setVisibility(View.VISIBLE);

                            convTopTV.setVisibility(View.GONE);
                            convIV.setVisibility(View.GONE);
                            convBottomTV.setVisibility(View.GONE);
                        } else {
                            insertItemsButton.setSelected(false);
                            overviewButton.setSelected(false);
                            converterButton.setSelected(true);

                            insertItemsTV.setVisibility(View.GONE);
                            refLabelTV.setVisibility(View.GONE);
                            refsIV.setVisibility(View.GONE);
                            refTextTV.setVisibility(View.GONE);
                            formulaLabelTV.setVisibility(View.GONE);
                            formTextTV.setVisibility(View.GONE);

                            overviewTV.setVisibility(View.GONE);
                            deleteTV.setVisibility(View.GONE);
                            deleteIV.setVisibility(View.GONE);
                            editTV.setVisibility(View.GONE);
                            editIV.setVisibility(View.GONE);

                            convTopTV.setVisibility(View.VISIBLE);
                            convIV.setVisibility(View.VISIBLE);
                            convBottomTV.setVisibility(View.VISIBLE);
                        }
                    }
                };

                // The same listener serves all three tabs and tells them apart by view id.
                insertItemsButton.setOnClickListener(tabListener);
                overviewButton.setOnClickListener(tabListener);
                converterButton.setOnClickListener(tabListener);
                break;

            // The significant zeroes popup is also a fixed layout with no extra listeners.
            case "Info_Significant_Zeroes":
                dialog.setContentView(R.layout.tut_popup_info_sign_zeroes);
                break;
        }

        // Each of the three layouts must contain okButtonTV, since this lookup runs for every case
        // after the switch.
        dialog.findViewById(R.id.okButtonTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // show is called last, after the content and every listener are in place.
        dialog.show();
    }
}
