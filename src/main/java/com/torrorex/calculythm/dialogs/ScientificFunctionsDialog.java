/*
 * Builds and shows a floating dialog of scientific-function buttons, enables or disables each
 * button from the state key of the entry being edited, and hands the chosen item to a list
 * callback. show stores the callback in a static field and then calls one of two builders. The
 * builders share the same layout, view lookups, labels and button-to-token table, but differ in
 * which keys enable which buttons and in the order string they send. Each click builds a two-item
 * list of category key and token, passes it with an order string to the stored callback, and
 * dismisses the dialog.
 */
package com.torrorex.calculythm.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Has only static members and is never instantiated here; its one piece of state is the static
 * callback field, which both builders read.
 */
public class ScientificFunctionsDialog {

    /**
     * Read by both builders' click listeners when a click happens, not when the dialog is built,
     * so a later call to show replaces the target even for a dialog that is still open.
     */
    private static ListCallback inputTarget;

    /**
     * input is the state key of the current entry and inputText is that entry's raw text;
     * withHistory picks the layout whose chosen functions can use history, otherwise every choice
     * is sent without history.
     */
    public static void show(FragmentActivity fragmentActivity, ListCallback listCallback, String input, String inputText,boolean withHistory) {
        // Must be stored before either builder runs, because the listener created inside the
        // builder reaches the callback only through this field; the builders take no callback
        // parameter.
        inputTarget = listCallback;
        // Each call builds a fresh Dialog in either branch, so enabled states and labels are
        // computed again from the given key and text every time.
        if(withHistory){
            showWithHistory(fragmentActivity, input, inputText);

        }else{
            showWithoutHistory(fragmentActivity, input, inputText);
        }
    }

    /**
     * Builds the variant in which digit and scientific-notation keys still allow every function
     * and constant, and in which power, power of ten and nth root are sent with the history order.
     * input must be non-null, because a switch on a null String throws NullPointerException.
     */
    private static void showWithHistory(FragmentActivity fragmentActivity, String input, String inputText) {
        final Dialog sci_functions_popup = new Dialog(fragmentActivity);
        // requireNonNull throws if the Dialog has no window; clearing FLAG_DIM_BEHIND leaves the
        // screen behind the popup undimmed.
        Objects.requireNonNull(sci_functions_popup.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A transparent window background removes the default dialog backdrop, so only what the
        // layout itself draws is visible.
        sci_functions_popup.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        // The content view has to be set before the findViewById calls below, since they search
        // this layout for the buttons.
        sci_functions_popup.setContentView(R.layout.popup_sci_functions);
        // Used only to fetch the label strings near the end of the method.
        Resources res =  fragmentActivity.getResources();

        // All fifteen buttons are TextViews looked up in the same layout; the click switch below
        // matches the same ids.
        TextView power_TV = sci_functions_popup.findViewById(R.id.powerTV);
        TextView power10_TV = sci_functions_popup.findViewById(R.id.power10TV);
        TextView sqrt_TV = sci_functions_popup.findViewById(R.id.sqrtTV);
        TextView nRoot_TV = sci_functions_popup.findViewById(R.id.n_rootTV);
        TextView ePower_TV = sci_functions_popup.findViewById(R.id.e_to_powerTV);
        TextView arcsin_TV = sci_functions_popup.findViewById(R.id.arcsineTV);
        TextView arcos_TV = sci_functions_popup.findViewById(R.id.arccosineTV);
        TextView arctan_TV = sci_functions_popup.findViewById(R.id.arctangentTV);
        TextView pi_TV = sci_functions_popup.findViewById(R.id.piNumberTV);
        TextView log10_TV = sci_functions_popup.findViewById(R.id.log_10TV);
        TextView log_TV = sci_functions_popup.findViewById(R.id.log_naturalTV);
        TextView sin_TV = sci_functions_popup.findViewById(R.id.sineTV);
        TextView cos_TV = sci_functions_popup.findViewById(R.id.cosineTV);
        TextView tan_TV = sci_functions_popup.findViewById(R.id.tangentTV);
        TextView euler_TV = sci_functions_popup.findViewById(R.id.eulerNumberTV);

        //Check where the dialog is started (ID_Blank for blank workspace or live to calculate until now)
        switch (input){
            //Disable power_TV, power10_TV & nRoot_TV
            case "ID_Blank":
            // For these ten keys, power, power of ten and nth root are disabled and the other
            // twelve buttons are enabled.
            case "ID_Bracket_Left":
            case "ID_Conversion":
            case "ID_Operation":
            case "ID_PosMin_":
            case "ID_Science_Function":
            case "ID_SciFunc_Contains_PosMin":
            case "ID_PosMin_(":
            case "ID_Digit":
            case "ID_Scientific_Notation": {
                //Enable buttons
                sqrt_TV.setEnabled(true);
                ePower_TV.setEnabled(true);
                arcsin_TV.setEnabled(true);
                arcos_TV.setEnabled(true);
                arctan_TV.setEnabled(true);
                pi_TV.setEnabled(true);
                log10_TV.setEnabled(true);
                log_TV.setEnabled(true);
                sin_TV.setEnabled(true);
                cos_TV.setEnabled(true);
                tan_TV.setEnabled(true);
                euler_TV.setEnabled(true);
                //Disable buttons
                power_TV.setEnabled(false);
                power10_TV.setEnabled(false);
                nRoot_TV.setEnabled(false);
                break;
            }
            //Enable power_TV & power10_TV, if nth root is not 0
            case "ID_Exchange_Rate":
            case "ID_Reference":
            case "ID_Reference_Contains_Percent":
            case "ID_Reference_Contains_PosMin":
            case "ID_Reference_Contains_PosMin_Percent":
            case "ID_Number":
            case "ID_Contains_PosMin":
            case "ID_Contains_Percent":
            case "ID_Contains_PosMin_Percent":
            case "_Operation_Percent":
            case ")_Operation_Percent":
            case "ID_Bracket_Right":{
                //Enable buttons
                sqrt_TV.setEnabled(true);
                ePower_TV.setEnabled(true);
                arcsin_TV.setEnabled(true);
                arcos_TV.setEnabled(true);
                arctan_TV.setEnabled(true);
                pi_TV.setEnabled(true);
                log10_TV.setEnabled(true);
                log_TV.setEnabled(true);
                sin_TV.setEnabled(true);
                cos_TV.setEnabled(true);
                tan_TV.setEnabled(true);
                euler_TV.setEnabled(true);
                power_TV.setEnabled(true);

                //Convert number from inputText
                //If only number, just parse it
                //If negative formatted number, then replace the ID_PosMin_ with -
                String number_input = inputText;
                // Only these four keys have their text parsed; for the other eight keys in this
                // group nth root is enabled without looking at the text.
                if ((input.equals("ID_Number")) || (input.equals("ID_Contains_PosMin")) || (input.equals("ID_Contains_Percent")) || (input.equals("ID_Contains_PosMin_Percent"))){
                    if(inputText.contains("ID_PosMin_")){
                        // The negative marker becomes a minus sign so the value can be parsed, for
                        // example "ID_PosMin_12.5" becomes "-12.5". inputText must be non-null
                        // here.
                        number_input = inputText.replace("ID_PosMin_", "-");
                    }
                    if (number_input.contains("_Operation_Percent")){
                        // The percent marker is stripped before parsing, for example
                        // "50_Operation_Percent" becomes "50". Without this step the parse would
                        // fail and nth root would stay disabled.
                        number_input = number_input.replace("_Operation_Percent", "");
                    }
                    //Disable nRoot_TV
                    try{
                        // Any exception from the parse, not only NumberFormatException, goes to
                        // the catch below and leaves nth root disabled.
                        double number = Double.parseDouble(number_input);
                        // "0" and "-0" both disable nth root, because -0.0 == 0.0 is true. "-12.5"
                        // or "50" enables it.
                        if(number == 0.0){
                            nRoot_TV.setEnabled(false);
                        }else{
                            nRoot_TV.setEnabled(true);
                        }
                    }catch (Exception ignore){
                        //If there's a digit already selected,
                        //instead of throwing a NumberFormatException
                        //just disable the Button
                        nRoot_TV.setEnabled(false);
                    }
                }else{
                    nRoot_TV.setEnabled(true);
                }

                //Enable power10_TV, if number index has not selected Scientific Notation
                if (((input.equals("ID_Number")) || (input.equals("ID_Contains_PosMin"))) && (!number_input.contains("E"))) {
                    power10_TV.setEnabled(true);
                }else{
                    power10_TV.setEnabled(false);
                }
                // A key in neither group sets no enabled state, so every button keeps whatever
                // state the layout gives it.
                break;
            }
        }

        //ClickListener
        View.OnClickListener buttonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button maps to a key, which is the category of the inserted element, and a
                // token; useHistory marks the functions sent with the history order, which are power,
                // scientific notation and nth root.
                String list_input;
                // The key is the category the receiver gets as the first list item; list_input is
                // the token to insert, which for every ID_Science_Function entry ends in "_(".
                String list_input_key;
                boolean useHistory;
                // The view id is matched against the table, so the one listener instance can serve
                // all fifteen views.
                switch (v.getId()){
                    case R.id.powerTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Power_(";
                        useHistory = true;
                        break;
                    }
                    case R.id.power10TV:{
                        // Power of ten uses the same string as both its key and its token.
                        list_input_key = "ID_Scientific_Notation";
                        list_input = "ID_Scientific_Notation";
                        useHistory = true;
                        break;
                    }
                    case R.id.sqrtTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Square_Root_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.n_rootTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Nth_Root_(";
                        // Nth root is one of the three entries that set useHistory, along with
                        // power and power of ten.
                        useHistory = true;
                        break;
                    }
                    case R.id.e_to_powerTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_E_Power_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.arcsineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Arcsine_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.arccosineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Arccosine_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.arctangentTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Arctangent_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.piNumberTV:{
                        // Pi and e are sent under ID_Reference instead of ID_Science_Function, and
                        // their tokens have no opening bracket.
                        list_input_key = "ID_Reference";
                        list_input = "Math_Constant_Pi";
                        useHistory = false;
                        break;
                    }
                    case R.id.log_10TV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Log_10_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.log_naturalTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Log_Natural_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.sineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Sine_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.cosineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Cosine_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.tangentTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Tangent_(";
                        useHistory = false;
                        break;
                    }
                    case R.id.eulerNumberTV:{
                        list_input_key = "ID_Reference";
                        list_input = "Math_Constant_E";
                        useHistory = false;
                        break;
                    }
                    // Reached only by a view id missing from the table; the empty key makes the
                    // send step below skip, but the dialog is still dismissed.
                    default:{
                        list_input_key = "";
                        list_input = "";
                        useHistory = false;
                        break;
                    }
                }
                if (!list_input_key.equals("")){
                    // The payload always has two items, the key first and then the token. Inside
                    // the listener this local hides the method's input parameter.
                    ArrayList<String> input = new ArrayList<>();
                    input.add(list_input_key);
                    input.add(list_input);
                    String order;
                    // Only power, power of ten and nth root reach the history order; every other
                    // entry takes the no-history order.
                    if (useHistory){
                        order = "Insert_Scientific_Function_Use_History";
                    }else{
                        order = "Insert_Scientific_Function_No_Use_History";
                    }
                    // The callback gets the order string, the two-item list, null and false; the
                    // last two arguments are the same in both builders.
                    inputTarget.onListChosen(order, input, null,false);
                }

                // Runs after every click, whether or not anything was sent.
                sci_functions_popup.dismiss();
            }
        };
        //TextViews ClickStates
        power_TV.setOnClickListener(buttonClick);
        // Every button gets the same listener, which tells them apart by view id.
        power10_TV.setOnClickListener(buttonClick);
        sqrt_TV.setOnClickListener(buttonClick);
        nRoot_TV.setOnClickListener(buttonClick);
        ePower_TV.setOnClickListener(buttonClick);
        arcsin_TV.setOnClickListener(buttonClick);
        arcos_TV.setOnClickListener(buttonClick);
        arctan_TV.setOnClickListener(buttonClick);
        pi_TV.setOnClickListener(buttonClick);
        log10_TV.setOnClickListener(buttonClick);
        log_TV.setOnClickListener(buttonClick);
        sin_TV.setOnClickListener(buttonClick);
        cos_TV.setOnClickListener(buttonClick);
        tan_TV.setOnClickListener(buttonClick);
        euler_TV.setOnClickListener(buttonClick);

        //Set Text of TextViews
        power_TV.setText(Html.fromHtml(res.getString(R.string.number_to_power_button).replace("!", "<").replace("@", ">")));
        // The root symbol string is parsed as HTML without the character swap used on the other
        // labels.
        sqrt_TV.setText(Html.fromHtml(res.getString(R.string.root_symbol)));
        // The parsed HTML is wrapped in a SpannableString so extra spans can be added. The text
        // must have at least two characters, or setSpan over the range 1 to 2 throws
        // IndexOutOfBoundsException.
        SpannableString ss = new SpannableString(Html.fromHtml(res.getString(R.string.nth_root_buttonText)));
        // The character at index 1 is drawn at 1.5 times the normal text size.
        ss.setSpan(new RelativeSizeSpan(1.5f), 1,2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The character at index 0 is raised as a superscript; the exclusive flags keep the span
        // from growing if text is inserted at its edges.
        ss.setSpan(new SuperscriptSpan(), 0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new SubscriptSpan(), 2,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nRoot_TV.setText(ss);
        ePower_TV.setText(Html.fromHtml(res.getString(R.string.euler_to_power_button).replace("!", "<").replace("@", ">")));
        arcsin_TV.setText(Html.fromHtml(res.getString(R.string.arcsinus).replace("!", "<").replace("@", ">")));
        arcos_TV.setText(Html.fromHtml(res.getString(R.string.arccosinus).replace("!", "<").replace("@", ">")));
        arctan_TV.setText(Html.fromHtml(res.getString(R.string.arctangent).replace("!", "<").replace("@", ">")));
        pi_TV.setText(Html.fromHtml(res.getString(R.string.pi_symbol)));

        //Show Dialog
        sci_functions_popup.show();
    }

    /**
     * Builds the variant whose listener always sends the no-history order. For the second group of
     * keys it disables all functions and constants except power, nth root and power of ten, and
     * for digit and scientific-notation keys it disables every button. As in showWithHistory,
     * input must be non-null.
     */
    private static void showWithoutHistory(FragmentActivity fragmentActivity, String input, String inputText) {
        final Dialog sci_functions_popup = new Dialog(fragmentActivity);
        // As in the other builder, this throws if there is no window and clears the dim flag so
        // the screen behind stays undimmed.
        Objects.requireNonNull(sci_functions_popup.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        sci_functions_popup.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        // The content view is set before the lookups, which depend on it.
        sci_functions_popup.setContentView(R.layout.popup_sci_functions);
        Resources res =  fragmentActivity.getResources();

        TextView power_TV = sci_functions_popup.findViewById(R.id.powerTV);
        TextView power10_TV = sci_functions_popup.findViewById(R.id.power10TV);
        TextView sqrt_TV = sci_functions_popup.findViewById(R.id.sqrtTV);
        TextView nRoot_TV = sci_functions_popup.findViewById(R.id.n_rootTV);
        TextView ePower_TV = sci_functions_popup.findViewById(R.id.e_to_powerTV);
        TextView arcsin_TV = sci_functions_popup.findViewById(R.id.arcsineTV);
        TextView arcos_TV = sci_functions_popup.findViewById(R.id.arccosineTV);
        TextView arctan_TV = sci_functions_popup.findViewById(R.id.arctangentTV);
        TextView pi_TV = sci_functions_popup.findViewById(R.id.piNumberTV);
        TextView log10_TV = sci_functions_popup.findViewById(R.id.log_10TV);
        TextView log_TV = sci_functions_popup.findViewById(R.id.log_naturalTV);
        TextView sin_TV = sci_functions_popup.findViewById(R.id.sineTV);
        TextView cos_TV = sci_functions_popup.findViewById(R.id.cosineTV);
        TextView tan_TV = sci_functions_popup.findViewById(R.id.tangentTV);
        TextView euler_TV = sci_functions_popup.findViewById(R.id.eulerNumberTV);

        //Check where the dialog is started (ID_Blank for blank workspace or live to calculate until now)
        switch (input){
            //Disable power_TV, power10_TV & nRoot_TV
            case "ID_Blank":
            // For these eight keys the enabled pattern matches the first group of showWithHistory.
            // ID_Digit and ID_Scientific_Notation are not here; they have their own case further
            // down.
            case "ID_Bracket_Left":
            case "ID_Conversion":
            case "ID_Operation":
            case "ID_PosMin_":
            case "ID_Science_Function":
            case "ID_SciFunc_Contains_PosMin":
            case "ID_PosMin_(": {
                //Enable buttons
                sqrt_TV.setEnabled(true);
                ePower_TV.setEnabled(true);
                arcsin_TV.setEnabled(true);
                arcos_TV.setEnabled(true);
                arctan_TV.setEnabled(true);
                pi_TV.setEnabled(true);
                log10_TV.setEnabled(true);
                log_TV.setEnabled(true);
                sin_TV.setEnabled(true);
                cos_TV.setEnabled(true);
                tan_TV.setEnabled(true);
                euler_TV.setEnabled(true);

                power_TV.setEnabled(false);
                power10_TV.setEnabled(false);
                nRoot_TV.setEnabled(false);
                break;
            }
            //Enable power_TV & power10_TV, if nth root is not 0
            case "ID_Exchange_Rate":
            // Unlike showWithHistory, these twelve keys disable all twelve functions and constants
            // and keep only power enabled. Nth root and power of ten follow the same parse and E
            // checks as there.
            case "ID_Reference":
            case "ID_Reference_Contains_Percent":
            case "ID_Reference_Contains_PosMin":
            case "ID_Reference_Contains_PosMin_Percent":
            case "ID_Number":
            case "ID_Contains_PosMin":
            case "ID_Contains_Percent":
            case "ID_Contains_PosMin_Percent":
            case "_Operation_Percent":
            case ")_Operation_Percent":
            case "ID_Bracket_Right":{
                //Disable buttons
                sqrt_TV.setEnabled(false);
                ePower_TV.setEnabled(false);
                arcsin_TV.setEnabled(false);
                arcos_TV.setEnabled(false);
                arctan_TV.setEnabled(false);
                pi_TV.setEnabled(false);
                log10_TV.setEnabled(false);
                log_TV.setEnabled(false);
                sin_TV.setEnabled(false);
                cos_TV.setEnabled(false);
                tan_TV.setEnabled(false);
                euler_TV.setEnabled(false);
                power_TV.setEnabled(true);


                //Convert number from inputText
                //If only number, just parse it
                //If negative formatted number, then replace the ID_PosMin_ with -
                String number_input = inputText;
                // The parsing is the same as in showWithHistory; for example, "ID_PosMin_0" under
                // ID_Contains_PosMin becomes "-0", parses to -0.0 and disables nth root.
                if ((input.equals("ID_Number")) || (input.equals("ID_Contains_PosMin")) || (input.equals("ID_Contains_Percent")) || (input.equals("ID_Contains_PosMin_Percent"))){
                    if(inputText.contains("ID_PosMin_")){
                        number_input = inputText.replace("ID_PosMin_", "-");
                    }
                    if (number_input.contains("_Operation_Percent")){
                        number_input = number_input.replace("_Operation_Percent", "");
                    }
                    //Disable nRoot_TV
                    try{
                        // Any exception during the parse leaves nth root disabled, as in the other
                        // builder.
                        double number = Double.parseDouble(number_input);
                        if(number == 0.0){
                            nRoot_TV.setEnabled(false);
                        }else{
                            nRoot_TV.setEnabled(true);
                        }
                    }catch (Exception ignore){
                        //If there's a digit already selected,
                        //instead of throwing a NumberFormatException
                        //just disable the Button
                        nRoot_TV.setEnabled(false);
                    }
                }else{
                    nRoot_TV.setEnabled(true);
                }

                //Enable power10_TV, if number index has not selected Scientific Notation
                if (((input.equals("ID_Number")) || (input.equals("ID_Contains_PosMin"))) && (!number_input.contains("E"))) {
                    power10_TV.setEnabled(true);
                }else{
                    power10_TV.setEnabled(false);
                }
                break;
            }
            case "ID_Scientific_Notation":
            // For ID_Digit and ID_Scientific_Notation, all fifteen buttons are disabled, yet the
            // dialog is still shown.
            case "ID_Digit": {
                sqrt_TV.setEnabled(false);
                ePower_TV.setEnabled(false);
                arcsin_TV.setEnabled(false);
                arcos_TV.setEnabled(false);
                arctan_TV.setEnabled(false);
                pi_TV.setEnabled(false);
                log10_TV.setEnabled(false);
                log_TV.setEnabled(false);
                sin_TV.setEnabled(false);
                cos_TV.setEnabled(false);
                tan_TV.setEnabled(false);
                euler_TV.setEnabled(false);

                power_TV.setEnabled(false);
                power10_TV.setEnabled(false);
                nRoot_TV.setEnabled(false);
                break;
            }
        }

        //ClickListener
        View.OnClickListener buttonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no useHistory flag here, because this builder always sends the same
                // order.
                String list_input;
                String list_input_key;
                // Same id-to-key-and-token table as in showWithHistory; any change to tokens has
                // to be made in both.
                switch (v.getId()){
                    case R.id.powerTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Power_(";
                        break;
                    }
                    case R.id.power10TV:{
                        list_input_key = "ID_Scientific_Notation";
                        list_input = "ID_Scientific_Notation";
                        break;
                    }
                    case R.id.sqrtTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Square_Root_(";
                        break;
                    }
                    case R.id.n_rootTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Nth_Root_(";
                        break;
                    }
                    case R.id.e_to_powerTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_E_Power_(";
                        break;
                    }
                    case R.id.arcsineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Arcsine_(";
                        break;
                    }
                    case R.id.arccosineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Arccosine_(";
                        break;
                    }
                    case R.id.arctangentTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Arctangent_(";
                        break;
                    }
                    case R.id.piNumberTV:{
                        // Constants again go under ID_Reference with tokens that have no bracket.
                        list_input_key = "ID_Reference";
                        list_input = "Math_Constant_Pi";
                        break;
                    }
                    case R.id.log_10TV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Log_10_(";
                        break;
                    }
                    case R.id.log_naturalTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Log_Natural_(";
                        break;
                    }
                    case R.id.sineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Sine_(";
                        break;
                    }
                    case R.id.cosineTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Cosine_(";
                        break;
                    }
                    case R.id.tangentTV:{
                        list_input_key = "ID_Science_Function";
                        list_input = "#Scientific_Tangent_(";
                        break;
                    }
                    case R.id.eulerNumberTV:{
                        list_input_key = "ID_Reference";
                        list_input = "Math_Constant_E";
                        break;
                    }
                    // An unknown id yields an empty key, so nothing is sent and the dialog is only
                    // dismissed.
                    default:{
                        list_input_key = "";
                        list_input = "";
                        break;
                    }
                }
                if (!list_input_key.equals("")){
                    // Two items, key then token, the same shape the other builder sends.
                    ArrayList<String> input = new ArrayList<>();
                    input.add(list_input_key);
                    input.add(list_input);
                    // Even power, power of ten and nth root are sent with the no-history order in
                    // this variant.
                    String order = "Insert_Scientific_Function_No_Use_History";
                    inputTarget.onListChosen(order, input, null,false);
                }

                // The dialog closes after every click, including the skip case above.
                sci_functions_popup.dismiss();
            }
        };
        //TextViews ClickStates
        power_TV.setOnClickListener(buttonClick);
        // All fifteen views share one listener, which tells them apart by view id.
        power10_TV.setOnClickListener(buttonClick);
        sqrt_TV.setOnClickListener(buttonClick);
        nRoot_TV.setOnClickListener(buttonClick);
        ePower_TV.setOnClickListener(buttonClick);
        arcsin_TV.setOnClickListener(buttonClick);
        arcos_TV.setOnClickListener(buttonClick);
        arctan_TV.setOnClickListener(buttonClick);
        pi_TV.setOnClickListener(buttonClick);
        log10_TV.setOnClickListener(buttonClick);
        log_TV.setOnClickListener(buttonClick);
        sin_TV.setOnClickListener(buttonClick);
        cos_TV.setOnClickListener(buttonClick);
        tan_TV.setOnClickListener(buttonClick);
        euler_TV.setOnClickListener(buttonClick);

        //Set Text of TextViews
        power_TV.setText(Html.fromHtml(res.getString(R.string.number_to_power_button).replace("!", "<").replace("@", ">")));
        // Label setup matches showWithHistory: the same resource strings, the same character swap
        // on the HTML-encoded strings, and the same eight labels.
        sqrt_TV.setText(Html.fromHtml(res.getString(R.string.root_symbol)));
        // The nth-root text must again have at least two characters for the span ranges below.
        SpannableString ss = new SpannableString(Html.fromHtml(res.getString(R.string.nth_root_buttonText)));
        // Enlarges index 1 by 1.5 times, as in the other builder.
        ss.setSpan(new RelativeSizeSpan(1.5f), 1,2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Raises index 0 as a superscript.
        ss.setSpan(new SuperscriptSpan(), 0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new SubscriptSpan(), 2,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nRoot_TV.setText(ss);
        ePower_TV.setText(Html.fromHtml(res.getString(R.string.euler_to_power_button).replace("!", "<").replace("@", ">")));
        arcsin_TV.setText(Html.fromHtml(res.getString(R.string.arcsinus).replace("!", "<").replace("@", ">")));
        arcos_TV.setText(Html.fromHtml(res.getString(R.string.arccosinus).replace("!", "<").replace("@", ">")));
        arctan_TV.setText(Html.fromHtml(res.getString(R.string.arctangent).replace("!", "<").replace("@", ">")));
        pi_TV.setText(Html.fromHtml(res.getString(R.string.pi_symbol)));

        //Show Dialog
        sci_functions_popup.show();
    }
}
