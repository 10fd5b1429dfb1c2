/*
 * Runs the calculator screen: keypad, bracket, memory and dialog handlers grow a token list
 * through ExpressionEditor, and applyCalcResult renders it, updates the clear key and releases
 * locked insert positions. The result key hands the expression to CalculationProcessor with this
 * fragment as callback. onImportRequested then calculates at once via calculateFeed, or first
 * starts RewardedAdManager's feature flow with this fragment as event router, and
 * onSettingsApplied handles its calculate, repeat, resume and cancel keys. handleCalcResult
 * formats the single value, trims and extends the history held by VariableViewModel, and shows the
 * result. State persists via the saved Bundle and shared preferences, and a banner loads for users
 * without a subscription.
 */
package com.torrorex.calculythm.converter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.HistoryAdapter;
import com.torrorex.calculythm.calculation.CalculationParams;
import com.torrorex.calculythm.calculation.CalculationProcessor;
import com.torrorex.calculythm.calculation.CalculationTask;
import com.torrorex.calculythm.calculation.ExpressionEditor;
import com.torrorex.calculythm.calculation.ExpressionParser;
import com.torrorex.calculythm.calculation.HistoryEntry;
import com.torrorex.calculythm.callbacks.ConversionCallback;
import com.torrorex.calculythm.callbacks.ListCallback;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.callbacks.SettingsCallback;
import com.torrorex.calculythm.callbacks.TransferCallback;
import com.torrorex.calculythm.db.callback.BooleanConsumer;
import com.torrorex.calculythm.db.callback.ExchangeArrayConsumer;
import com.torrorex.calculythm.db.viewmodel.VariableViewModel;
import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.db.repository.SessionRepository;
import com.torrorex.calculythm.dialogs.CalcDialogs;
import com.torrorex.calculythm.dialogs.DialogUtils;
import com.torrorex.calculythm.dialogs.RatingPrompt;
import com.torrorex.calculythm.dialogs.ScientificFunctionsDialog;
import com.torrorex.calculythm.editor.CalculatorSettings;
import com.torrorex.calculythm.editor.HistoryItem;
import com.torrorex.calculythm.editor.RewardedAdManager;
import com.torrorex.calculythm.editor.TextFormatter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One instance serves as its own callback: onListChosen receives values picked in dialogs,
 * onImportRequested receives a prepared calculation, and onSettingsApplied receives the command
 * keys of the ad flow; the remaining overrides are empty.
 */
public class CalculatorFragment extends Fragment implements ListCallback, TransferCallback, SettingsCallback {

    // Host activity callback.
    private RecordCallback calcHost;

    // Receiver for values returned by dialogs.
    private ListCallback calcListener;

    /**
     * Inflated in onCreateView; every control is looked up from it in onActivityCreated, and
     * onHiddenChanged reads it only once it is set.
     */
    private View rootView;

    // Reference IDs and display formula of the current calculation.
    private String referenceIds, displayFormula;

    // This variable contains the searchable IDs for all variable references.
    private String varIds;

    // This variable contains the searchable IDs for all calculation references.
    private String calcIds;

    // View that shows the expression being edited.
    private TextView activeCalcView;

    // Array storing the expression tokens for the calculator screen.
    private ArrayList<String> calcEntries;

    // The last result shown on the display.
    private String resultString;

    // Button that toggles between clear and clear-all mode.
    private TextView clearButton;

    // Button that stores or recalls the memory value.
    private TextView memoryButton;

    // This integer is used to keep track of locked calculations for inserts.
    private int lockedCalculationPosition;

    // This integer keeps track of locked variables for insertion.
    private int lockedVariablePosition;

    // Whether the calculation contains a conversion or an exchange rate.
    private boolean containsConversion, containsExchangeRate;

    // Passed on to dialogs opened from this screen.
    private LifecycleOwner lifecycleOwner;

    // Stored calculations shown in the history list.
    private ArrayList<Session> historyEntries;

    // This variable stores the criteria for setup of calculation dialogs for history items (sessions).
    private CalculatorSettings calcSpecs;

    // Values fed to the calculation.
    private ArrayList<String> feedEntries;

    // This variable contains the rewarded ad counter.
    private int adCounter;

    // This variable contains the access bonus time.
    private int accessBonus;

    // This variable will tell the credits to deduct.
    private int creditsRequired;

    // This variable stores the position of the history item used.
    private int historyPosition;

    // View model for the history.
    private VariableViewModel historyViewModel;

    // RecyclerView that shows stored calculations.
    private RecyclerView historyRecycler;

    // Adapter used by the history list.
    private HistoryAdapter historyAdapter;

    // Container for the banner advertisement.
    private LinearLayout adLayout;

    // View shown when no banner is available.
    TextView noBannerView;

    // Fragment instance used by dialog launcher callbacks.
    private CalculatorFragment calculatorFragment;

    // Counts memory taps to show the hold-to-clear hint.
    private int memoryClickCount;

    // Set when the calculation dialog should open once the history is loaded.
    private boolean historyOpenPending;

    // Listener for tapping keypad items.
    private final View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A view not matched below leaves id null and operation "N/A", and both are still
            // passed to appendAndRender.
            String id = null, operation = "N/A";

            // Digits send their character as ID_Number; the decimal key always sends "." whatever
            // label it shows, operators send Operation_* names, and the ± and percent keys use
            // their id as the value too.
            switch (view.getId()) {
                case R.id.oneTV:
                    operation = "1";
                    id = "ID_Number";
                    break;
                case R.id.twoTV:
                    operation = "2";
                    id = "ID_Number";
                    break;
                case R.id.threeTV:
                    operation = "3";
                    id = "ID_Number";
                    break;
                case R.id.fourTV:
                    operation = "4";
                    id = "ID_Number";
                    break;
                case R.id.fiveTV:
                    operation = "5";
                    id = "ID_Number";
                    break;
                case R.id.sixTV:
                    operation = "6";
                    id = "ID_Number";
                    break;
                case R.id.sevenTV:
                    operation = "7";
                    id = "ID_Number";
                    break;
                case R.id.eightTV:
                    operation = "8";
                    id = "ID_Number";
                    break;
                case R.id.nineTV:
                    operation = "9";
                    id = "ID_Number";
                    break;
                case R.id.zeroTV:
                    operation = "0";
                    id = "ID_Number";
                    break;
                case R.id.digitTV:
                    operation = ".";
                    id = "ID_Digit";
                    break;
                case R.id.plusTV:
                    operation = "Operation_Add";
                    id = "ID_Operation";
                    break;
                case R.id.minusTV:
                    operation = "Operation_Subtract";
                    id = "ID_Operation";
                    break;
                case R.id.divideTV:
                    operation = "Operation_Divide";
                    id = "ID_Operation";
                    break;
                case R.id.multiplyTV:
                    operation = "Operation_Multiply";
                    id = "ID_Operation";
                    break;
                case R.id.posminTV:
                    operation = "ID_PosMin_";
                    id = "ID_PosMin_";
                    break;
                case R.id.percentTV:
                    operation = "_Operation_Percent";
                    id = "_Operation_Percent";
                    break;
            }

            // The latest history result becomes the formula handed to appendAndRender, with commas
            // turned into dots, e.g. "12,5" becomes "12.5"; with no history it stays empty.
            String formula = "";
            if (historyEntries.size() > 0) {
                formula = historyEntries.get(historyEntries.size() - 1).getName();
                formula = formula.replace(",", ".");
            }

            // The editor returns the new tokens together with their display data; calcEntries
            // takes the tokens and applyCalcResult draws them as an expression still being edited
            // (false).
            HistoryEntry historyEntry = ExpressionEditor.appendAndRender(calcEntries, formula, id, operation, null, getActivity());
            calcEntries = historyEntry.getTokens();
            applyCalcResult(historyEntry, false);

            // As soon as anything is on screen the clear key returns to single clear, so clear-all
            // is only offered on an empty screen.
            if (calcEntries.size() > 0 || !activeCalcView.getText().toString().equals("")) {
                clearButton.setText(R.string.clear);
            }
        }
    };

    // Listener for tapping left or right bracket.
    private final View.OnClickListener bracketsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Read once when the popup opens, so both bracket choices use the history state of
            // that moment; it is final so the inner listeners can capture it.
            final String formula;
            if (historyEntries.size() > 0) {
                formula = historyEntries.get(historyEntries.size() - 1).getName();
            } else {
                formula = "";
            }

            LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_brackets, null);
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // focusable true gives the popup input focus, so the back key closes it.
            final PopupWindow popupBrackets = new PopupWindow(popupView, width, height, true);
            // No size has been measured yet, so getHeight() returns the WRAP_CONTENT constant -2
            // and the offset is minus the key height minus 2; a 120 px key gives -122, which
            // places the popup over the brackets key instead of below it.
            popupBrackets.showAsDropDown(view, 0, -view.getHeight() + popupBrackets.getHeight());
            TextView leftBracketTV = popupView.findViewById(R.id.bracketLeftTV);
            leftBracketTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left and right buttons differ only in the token id and character they
                    // append; each dismisses the popup afterwards.
                    HistoryEntry historyEntry = ExpressionEditor.appendAndRender(calcEntries, formula, "ID_Bracket_Left", "(", null, getActivity());
                    calcEntries = historyEntry.getTokens();
                    applyCalcResult(historyEntry, false);
                    popupBrackets.dismiss();
                }
            });

            TextView rightBracketTV = popupView.findViewById(R.id.bracketRightTV);
            rightBracketTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HistoryEntry historyEntry = ExpressionEditor.appendAndRender(calcEntries, formula, "ID_Bracket_Right", ")", null, getActivity());
                    calcEntries = historyEntry.getTokens();
                    applyCalcResult(historyEntry, false);
                    popupBrackets.dismiss();
                }
            });
        }
    };

    // Listener for tapping the result button.
    private final View.OnClickListener resultListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // onPause removes the history observer, so the first result tap afterwards runs
            // setupHistory again; historyOpenPending then lets historyObserver open the dialog
            // once the current history has arrived, and only when there is an expression.
            if (!historyViewModel.getItems().hasObservers()) {
                if (calcEntries.size() > 0) {
                    historyOpenPending = true;
                }
                setupHistory();
            } else if (calcEntries.size() > 0) {
                // With the observer in place the history list is current, so the dialog opens at
                // once; an empty expression does nothing.
                showCalcDialog();
            }
        }
    };

    // Listener for tapping backspace.
    private final View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (calcEntries.size() > 0) {
                // backspace hands back the shortened tokens, and applyCalcResult stores them in
                // calcEntries.
                HistoryEntry historyEntry = ExpressionEditor.backspace(calcEntries, getActivity());
                applyCalcResult(historyEntry, false);
            }

            // Clear-all is offered only when nothing is being edited or shown and history is not
            // empty; the next clear tap then wipes the whole history.
            if (calcEntries.size() == 0 && historyEntries.size() > 0 && activeCalcView.getText().toString().equals("")) {
                clearButton.setText(R.string.clear_all);
            } else {
                clearButton.setText(R.string.clear);
            }
        }
    };

    // Listener for tapping clear or clear-all.
    private final View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The first tap empties the expression, display and result and arms clear-all; with
            // all of those already empty and history present, the tap deletes the history instead.
            if (calcEntries.size() > 0 || !activeCalcView.getText().toString().equals("") || !resultString.equals("")) {
                calcEntries.clear();
                activeCalcView.setText("");
                clearButton.setText(R.string.clear_all);
                resultString = "";

                // Reset the position of locked elements.
                lockedCalculationPosition = -1;
                lockedVariablePosition = -1;
            } else if (calcEntries.size() == 0 && historyEntries.size() > 0) {
                // The display is reset in the callback, after the view model reports the clear,
                // and saveToPrefs then stores the empty state.
                historyViewModel.clear(new BooleanConsumer() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        resultString = "";
                        activeCalcView.setText("");
                        clearButton.setText(R.string.clear);
                        saveToPrefs();
                    }
                });
            } else {
                // Nothing left to clear anywhere, so the label simply returns to single clear.
                clearButton.setText(R.string.clear);
            }
        }
    };

    // Listener for tapping memory store or recall.
    private final View.OnClickListener memoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every third tap, counted across store and recall, shows the hold-to-clear hint and
            // restarts the count; a long press also resets it.
            memoryClickCount++;
            if (memoryClickCount == 3) {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.hold_clear_mem), Toast.LENGTH_SHORT);
                // Toast.getView() can return null on newer platforms, and then this line throws.
                // The null check on message does not cover that case.
                TextView message = toast.getView().findViewById(android.R.id.message);
                if (message != null) {
                    message.setGravity(Gravity.CENTER);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                memoryClickCount = 0;
            }

            // A stored value is recalled into the expression through addInput; with no stored
            // value the latest history result is stored instead and the key turns into recall.
            if (!MainActivity.getMemoryString().equals("")) {
                String numberText = MainActivity.getMemoryString();
                numberText = numberText.replace(",", ".");
                // false: a recalled value never sets a locked variable position.
                String messageID = addInput(numberText, false);

                // addInput returns an error id when the value cannot follow the last token, e.g. a
                // second decimal point.
                if (!messageID.equals("")) {
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), messageID);
                }
            } else if (historyEntries.size() > 0) {
                String numberText = historyEntries.get(historyEntries.size() - 1).getName();
                numberText = numberText.replace(",", ".");
                // From now on the key recalls this value until a long press clears it.
                MainActivity.setMemoryString(numberText);
                memoryButton.setText(getString(R.string.memRecall));

                Toast toast = Toast.makeText(getActivity(), getString(R.string.hold_clear_mem), Toast.LENGTH_SHORT);
                TextView message = toast.getView().findViewById(android.R.id.message);
                if (message != null) {
                    message.setGravity(Gravity.CENTER);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    // Listener for long tap on memory.
    private final View.OnLongClickListener memoryLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Clearing memory restores the store label; returning true consumes the long press, so
            // no click is delivered after it.
            MainActivity.setMemoryString("");
            memoryButton.setText(getString(R.string.memPlus));
            memoryClickCount = 0;

            Toast toast = Toast.makeText(getActivity(), getString(R.string.mem_cleared), Toast.LENGTH_SHORT);
            TextView message = toast.getView().findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return true;
        }
    };

    // Listener for scientific functions.
    private final View.OnClickListener scientificListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tokenID;
            String lastToken = "";
            boolean useHistory = false;
            // The dialog is told the type of the last token; with an empty expression the latest
            // history result is classified instead and useHistory is set, and with neither
            // ID_Blank is sent.
            if (calcEntries.size() > 0) {
                lastToken = calcEntries.get(calcEntries.size() - 1);
                tokenID = ExpressionEditor.classifyToken(lastToken)[0];
            } else if (historyEntries.size() > 0) {
                lastToken = historyEntries.get(historyEntries.size() - 1).getName();
                tokenID = ExpressionEditor.classifyToken(lastToken)[0];
                useHistory = true;
            } else {
                tokenID = "ID_Blank";
            }

           // calculatorFragment is this same fragment, set in onActivityCreated in the same pass
           // that attaches this listener.
           ScientificFunctionsDialog.show(getActivity(), calculatorFragment, tokenID, lastToken, useHistory);
        }
    };

    // Listener for calculation popup.
    private final View.OnClickListener insertListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tokenID;
            String valueString;

            // The insert dropdown receives the last token and its type, or ID_Blank and an empty
            // value; the user's pick comes back through calcListener, this fragment's
            // ListCallback.
            if (calcEntries.size() > 0) {
                tokenID = ExpressionEditor.classifyToken(calcEntries.get(calcEntries.size() - 1))[0];
                valueString = calcEntries.get(calcEntries.size() - 1);
            } else {
                tokenID = "ID_Blank";
                valueString = "";
            }

            CalcDialogs.start(getActivity(), lifecycleOwner, "Dialog_Insert_Dropdown", tokenID, valueString, null, null, calcListener);
        }
    };

    // Listener for tap on display.
    private final View.OnClickListener displayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String currentString;
            currentString = activeCalcView.getText().toString().trim();

            // With two or more tokens the display text is shown as it is (false); with one token
            // or none it must parse as a single number before it is shown (true).
            if (calcEntries.size() > 1) {
                if (!currentString.equals("")) {
                    String displayOutput = TextFormatter.formatLabeled("", "", currentString);
                    CalcDialogs.showActiveCalcOutput(getActivity(), lifecycleOwner, displayOutput, false, calcListener);
                }
            } else if (!currentString.equals("")) {
                // Commas become dots so that Double.parseDouble accepts a number displayed with a
                // comma separator.
                currentString = currentString.replace(",", ".");
                String displayString = TextFormatter.formatLabeled("", "", currentString);
                boolean isPercent = false;

                // Check if this number needs to be calculated as percent.
                if (displayString.contains("%")) {
                    displayString = displayString.replace("%", "");
                    isPercent = true;
                }

                // Ensure that brackets are removed if present.
                if (displayString.contains("(") || displayString.contains(")")) {
                    displayString = displayString.replace("(", "");
                    displayString = displayString.replace(")", "");
                }

                try {
                    // Only text that parses as a double is shown; otherwise the catch drops the
                    // tap without a message.
                    double testVal = Double.parseDouble(displayString);

                    // Convert to percentage value.
                    if (isPercent) {
                        // For example "12%" parses as 12, becomes 0.12 and is then formatted with
                        // the user's rounding, scientific thresholds and significance.
                        testVal *= 0.01;

                        // Format the number.
                        int decimalPlaces = MainActivity.getRoundCalc();
                        // -1 means no exchange-rate rounding; the setting is used only when the
                        // expression contains an exchange rate.
                        int exRateRounding = -1;

                        if (containsExchangeRate) {
                            exRateRounding = MainActivity.getExchangeRateRounding();
                        }
                        String[] numberFormat = TextFormatter.formatNumber(String.valueOf(testVal), decimalPlaces, MainActivity.getScientificLow(), MainActivity.getScientificHigh(), MainActivity.getDisplaySignificance(), exRateRounding);

                        String resultAmount = numberFormat[0];
                        String failMessage = numberFormat[1];

                        if (failMessage.equals("")) {
                            displayString = resultAmount.replace(",", ".");
                        }
                    }

                    // true marks the single-number case, as opposed to the multi-token call above.
                    CalcDialogs.showActiveCalcOutput(getActivity(), lifecycleOwner, displayString, true, calcListener);
                } catch (Exception e) {
                    // Value could not be converted.
                }
            }
        }
    };

    // Click listener for history list.
    private final HistoryAdapter.OnHistoryClickListener historyItemListener = new HistoryAdapter.OnHistoryClickListener() {
        @Override
        public void onItemClick(Session item, int position) {
            // Show the selected item in the dialog.
            historyPosition = position;
            // historyPosition is recorded so scrollToHistoryPosition keeps the tapped row in view;
            // the dialog gets the session and the last token's type, or ID_Blank for an empty
            // expression.
            String calcTag = "ID_Blank";
            if (calcEntries.size() > 0) {
                String lastToken = calcEntries.get(calcEntries.size() - 1);
                calcTag = ExpressionEditor.classifyToken(lastToken)[0];
            }
            CalcDialogs.start(getActivity(), lifecycleOwner, "Dialog_Calc_History", calcTag, "", item, historyRecycler, calcListener);
            scrollToHistoryPosition();
        }
    };

    // Observe changes in history; Update UI after insert or deletion.
    private final Observer<List<Session>> historyObserver = new Observer<List<Session>>() {
        @Override
        public void onChanged(List<Session> sessions) {
            // Update entries to array and update the list UI.
            historyEntries = new ArrayList<>(sessions);
            // The adapter gets a fresh list on every change and any highlight is cleared;
            // scrolling follows historyPosition, which handleCalcResult resets to -1 for a new
            // result.
            historyAdapter.setItems(historyEntries);
            historyAdapter.setSelectedPosition(-1);
            scrollToHistoryPosition();

            // Set by resultListener when it had to register this observer first; the dialog opens
            // once the current history is in, and the flag is then cleared so it opens only once.
            if (historyOpenPending) {
                showCalcDialog();
                historyOpenPending = false;
            }
        }
    };

    @Override
    public void onSettingsApplied(String command, CalculatorSettings specs, int adCount, int bonusTime, int credits, int messageQuantity, boolean useLegacy) {
        int operation = -1; // -1 = no operation, 0 = Key_Calculate, 1 = Key_Repeat, 2 = Key_Resume, 3 = Key_Cancel.

        // Get the action associated with the key.
        switch (command) {
            // Any other command leaves operation at -1, which matches no case below and reports
            // nothing.
            case "Calculate_Key":
                operation = 0;
                break;
            case "Repeat_Key":
                operation = 1;
                break;
            case "Resume_Key":
                operation = 2;
                break;
            case "Cancel_Key":
                operation = 3;
                break;
        }

        // Error message to report, if any.
        String messageID = "";

        switch (operation) {
            case 0: // Calculate_Key:
                // Start the calculation if possible.
                if (specs.getScientificMode() && feedEntries.size() > 0) {
                    // The ad and credit state is reset before calculating, so a later resume in onActivityCreated
                    // does not repeat this run.
                    accessBonus = -1;
                    calcSpecs = null;
                    creditsRequired = 0;

                    // Inform about the calculation time bonus.
                    if (bonusTime != -1) {
                        // The info dialog comes before the calculation: calculateFeed runs from
                        // its OK button, after the dialog is dismissed.
                        Dialog infoDialog = new Dialog(Objects.requireNonNull(getActivity()));
                        Objects.requireNonNull(infoDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        infoDialog.setContentView(R.layout.popup_info_ad_finished);
                        infoDialog.setCanceledOnTouchOutside(false);
                        Resources res = getActivity().getResources();

                        TextView introTV = infoDialog.findViewById(R.id.introTV);
                        // useLegacy picks which intro plural is used, and messageQuantity selects
                        // its plural form.
                        if (!useLegacy) {
                            introTV.setText(res.getQuantityString(R.plurals.info_ad_finished, messageQuantity));
                        } else {
                            introTV.setText(res.getQuantityString(R.plurals.legacy_used, messageQuantity));
                        }
                        TextView messageTV = infoDialog.findViewById(R.id.messageTV);
                        String infoMessage = "";

                        // A bonus time of zero means one-time access; otherwise it is a time span in minutes.
                        if (bonusTime != 0) {
                            // 1 to 59 is reported in minutes; any other nonzero value is reported
                            // in hours by integer division, so 90 gives 1 and 150 gives 2, with
                            // hours also used as the plural quantity.
                            if (bonusTime > 0 && bonusTime < 60) {
                                infoMessage = res.getQuantityString(R.plurals.ads_finished_access_minutes, messageQuantity, bonusTime);
                            } else {
                                int hours = bonusTime / 60;
                                if (messageQuantity == 1) {
                                    infoMessage = res.getQuantityString(R.plurals.ads_finished_access_hours_single, hours, hours);
                                } else {
                                    infoMessage = res.getQuantityString(R.plurals.ads_finished_access_hours_single, hours, hours);
                                }
                            }
                        } else {
                            infoMessage = res.getQuantityString(R.plurals.ads_finished_access_one_time, messageQuantity);
                        }
                        messageTV.setText(infoMessage);

                        infoDialog.findViewById(R.id.okButtonTV).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                infoDialog.dismiss();
                                // feedEntries is read when OK is tapped, not when the dialog
                                // opens.
                                calculateFeed(feedEntries);
                            }
                        });
                        infoDialog.show();
                    } else {
                        // Go directly to starting the calculation.
                        calculateFeed(feedEntries);
                    }
                } else {
                    // Reached when the specs are not in scientific mode or no values are waiting
                    // in feedEntries.
                    messageID = "error_mess_unknown_error";
                }
                break;
            case 1: // Key_Repeat:
                // Repeat drops the ad state and reopens the calculation dialog when more than one
                // token is present.
                adCounter = 0;
                accessBonus = -1;
                creditsRequired = 0;

                if (calcEntries.size() > 1) {
                    showCalcDialog();
                }
                break;
            case 2: // Key_Resume:
                // The current specs and ad state are kept so that the state saved in onSaveInstanceState can
                // restore this flow after a configuration change.
                calcSpecs = specs;
                adCounter = adCount;
                accessBonus = bonusTime;
                creditsRequired = credits;

                // Show the ad dialog again.
                RewardedAdManager rewardedAdManager = new RewardedAdManager();
                // The manager is given this fragment as its event router before the success dialog
                // is shown again with the saved counts.
                rewardedAdManager.setEventRouter(this);
                rewardedAdManager.showAdSuccessDialog(getActivity(), "Fragment_Calculator", adCount, bonusTime, credits, specs);
                break;
            case 3: // Cancel_Key:
                // Clearing calcSpecs stops onActivityCreated from resuming the flow after
                // recreation, because it checks calcSpecs first.
                calcSpecs = null;
                adCounter = 0;
                accessBonus = -1;
                creditsRequired = 0;
                break;
        }

        // Report error if present.
        if (!messageID.equals("")) {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), messageID);
        }
    }

    @Override
    public void onExportRequested(String calcTitle, String calcTokens, String outputString, ArrayList<String> calcList, int dp, int rateRounding, ArrayList<Integer> exVars, ArrayList<Integer> hiddenVars, boolean internal, String messageID) {

    }

    @Override
    public void onImportRequested(ArrayList<String> calcList, ArrayList<String> varList, String calcTokens, String varTokens, int dp, int rateRounding, ArrayList<Integer> exVars, ArrayList<Integer> hiddenVars, String messageID) {
        // Needs non-empty calculation and value lists and no error id; otherwise the given error
        // id, or a generic one, is shown.
        if (calcList != null && calcList.size() > 0 && varList != null && varList.size() > 0 && messageID.equals("")) {
            // Ids, tokens and values are stored first, because handleCalcResult later saves
            // calcIds, varIds and the two flags into the Session.
            calcIds = calcTokens;
            varIds = varTokens;
            calcEntries = new ArrayList<>(calcList);
            feedEntries = new ArrayList<>(varList);
            // A positive dp or rateRounding marks a conversion or an exchange rate;
            // containsExchangeRate later turns on exchange-rate rounding when the result is
            // formatted.
            containsConversion = dp > 0;
            containsExchangeRate = rateRounding > 0;

            // Check if special settings are used.
            if (dp > 0 || rateRounding > 0 || exVars.size() > 0 || hiddenVars.size() > 0 || lockedCalculationPosition > -1 || lockedVariablePosition > -1) {
                // Filter values to create settings.
                CalculatorSettings specs = new CalculatorSettings();

                // Set the user-chosen values.
                specs.setDecimalPlaces(dp);
                specs.setRoundingMode(rateRounding);
                specs.setPinnedIds(exVars);
                specs.setHiddenIds(hiddenVars);

                // Set specifics to false.
                specs.setDegreeMode(false);
                specs.setScientificMode(false);

                // Use previously locked elements if no custom ones are used.
                boolean excludeCalculations = lockedCalculationPosition > -1 && exVars.size() == 0;
                // A position locked earlier counts only when the caller chose no ids of that kind:
                // a locked calculation with empty exVars sets excludeCalculations, and a locked
                // variable with empty hiddenVars sets excludeVariables.
                boolean excludeVariables = lockedVariablePosition > -1 && hiddenVars.size() == 0;

                RewardedAdManager rewardedAdManager = new RewardedAdManager();
                rewardedAdManager.setEventRouter(this);
                // With special settings the feature flow is started here instead of calculating.
                rewardedAdManager.startFeatureFlow(getActivity(), "Fragment_Calculator", specs, excludeCalculations, excludeVariables);
            } else {
                // No special settings: the values are calculated at once.
                calculateFeed(varList);
            }
        } else {
            if (!messageID.equals("")) {
                DialogUtils.showError(Objects.requireNonNull(getActivity()), messageID);
            } else {
                DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_calc_not_possible");
            }
        }
    }

    @Override
    public void onSettingsReset(String command, CalculatorSettings specs, int userOK, int userCancels, int legacy, int messageQuantity, boolean showError) {

    }

    @Override
    public void onSettingsImported(String command, CalculatorSettings specs, int userOK, int userCancels, int legacy, int messageQuantity, boolean showError) {

    }

    @Override
    public void onSettingsExported(String command, CalculatorSettings specs, int userOK, int userCancels, int legacy, int messageQuantity, boolean showError) {

    }

    @Override
    public void onListChosen(String clickID, ArrayList<String> listValues, HistoryItem selectedLabel, boolean useBrackets) {
        // The latest history result is the base formula for the inserts below.
        final String formula;
        if (historyEntries.size() > 0) {
            formula = historyEntries.get(historyEntries.size() - 1).getName();
        } else {
            formula = "";
        }

        HistoryEntry historyEntry;
        // Each branch checks listValues first: calculations and variables need at least one value,
        // references and scientific functions at least two, and a shortfall shows a generic error.
        switch (clickID) {
            case "Use_Calculation":
            case "Use_Locked_Calculation":
                if (listValues.size() > 0) {
                    insertCalcValue(clickID, useBrackets, listValues);
                } else {
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_unknown_fail");
                }
                break;
            case "Use_Variable":
            case "Use_Locked_Variable":
                // addInput records the locked variable's position, and only when no variable is
                // locked yet.
                boolean useLockedVariable = clickID.equals("Use_Locked_Variable");

                if (listValues.size() > 0) {
                    // Index 0 holds the value to insert.
                    String messageID = addInput(listValues.get(0), useLockedVariable);
                    if (!messageID.equals("")) {
                        DialogUtils.showError(Objects.requireNonNull(getActivity()), messageID);
                    }
                } else {
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_unknown_fail");
                }
                break;
            case "Insert_Variable_Reference":
            case "Insert_Calculation_Reference":
            case "Change_Variable_Reference":
                if (listValues.size() > 1) {
                    if (clickID.equals("Change_Variable_Reference")) {
                        // Changing a variable reference starts a fresh expression that holds only
                        // the new reference.
                        calcEntries = new ArrayList<>();
                    }

                    // Index 1 of listValues holds the reference token that is inserted.
                    historyEntry = ExpressionEditor.appendAndRender(calcEntries, formula, "ID_Reference", listValues.get(1), null, getActivity());
                    String failMessageID = historyEntry.getError();

                    if (failMessageID.equals("")) {
                        calcEntries = historyEntry.getTokens();
                        applyCalcResult(historyEntry, false);
                    } else {
                        DialogUtils.showError(Objects.requireNonNull(getActivity()), failMessageID);
                    }
                } else {
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_unknown_fail");
                }
                break;
            case "Insert_Scientific_Function_Use_History":
            case "Insert_Scientific_Function_No_Use_History":
                if (listValues.size() > 1) {
                    // Index 0 is the function id, used as the token id, and index 1 is its value.
                    String functionID = listValues.get(0);
                    String value = listValues.get(1);
                    String baseFormula;

                    // The No_Use_History variant passes an empty base formula instead of the
                    // latest history result.
                    if (clickID.equals("Insert_Scientific_Function_No_Use_History")) {
                        baseFormula = "";
                    } else {
                        baseFormula = formula;
                    }

                    historyEntry = ExpressionEditor.appendAndRender(calcEntries, baseFormula, functionID, value, null, getActivity());
                    String failMessageID = historyEntry.getError();
                    if (failMessageID.equals("")) {
                        calcEntries = historyEntry.getTokens();
                        applyCalcResult(historyEntry, false);
                    } else {
                        DialogUtils.showError(Objects.requireNonNull(getActivity()), failMessageID);
                    }
                } else {
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_unknown_fail");
                }
                break;
            case "Insert_Converter":
            case "Insert_Exchange_Rate":
                // The value string is empty here; the conversion or rate is passed in
                // selectedLabel.
                String elementID = clickID.equals("Insert_Converter") ? "ID_Conversion" : "ID_Exchange_Rate";
                historyEntry = ExpressionEditor.appendAndRender(calcEntries, formula, elementID, "", selectedLabel, getActivity());
                String failMessageID = historyEntry.getError();
                if (failMessageID.equals("")) {
                    calcEntries = historyEntry.getTokens();
                    applyCalcResult(historyEntry, false);
                } else {
                    DialogUtils.showError(Objects.requireNonNull(getActivity()), failMessageID);
                }
                break;
                default:
                    break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Store the activity as a RecordCallback.
        calcHost = (RecordCallback) getActivity();

        // Initiate an empty history list.
        historyEntries = new ArrayList<>();

        // Check if any saved calculations need to be loaded.
        if (savedInstanceState != null) {
            // A saved Bundle takes priority; shared preferences are read only on a fresh start.
            Gson gson = new Gson();
            String json = savedInstanceState.getString("Saved_CalcArrray_Key", null);
            Type type = new TypeToken<List<String>>() {}.getType();
            // Gson returns null for a null JSON string, so a missing key falls back to an empty
            // list.
            calcEntries = gson.fromJson(json, type);
            if (calcEntries == null) {
                calcEntries = new ArrayList<>();
            }

            // Get the arry of actual values.
            json = savedInstanceState.getString("Saved_FeedArray_Key", null);
            feedEntries = new Gson().fromJson(json, type);
            if (feedEntries == null) {
                feedEntries = new ArrayList<>();
            }

            // Defaults for absent keys: result "0", no locked positions, empty ids, both flags
            // false and no ad progress.
            resultString = savedInstanceState.getString("Saved_ResultString_Key", "0");
            lockedCalculationPosition = savedInstanceState.getInt("Position_Locked_Calculation", -1);
            lockedVariablePosition = savedInstanceState.getInt("Position_Locked_Variable", -1);
            calcIds = savedInstanceState.getString("Calc_IDs_Key", "");
            varIds = savedInstanceState.getString("Var_IDs_Key", "");
            containsConversion = savedInstanceState.getBoolean("Contains_Conversion_Key", false);
            containsExchangeRate = savedInstanceState.getBoolean("Contains_Exchange_Rate_Key", false);
            adCounter = savedInstanceState.getInt("Saved_AdCounter_Key", 0);
            accessBonus = savedInstanceState.getInt("Saved_AccessBonus_Key", 0);
            creditsRequired = savedInstanceState.getInt("Credits_Required_Key", 0);

            // Load the calculation specifications.
            String specifications = savedInstanceState.getString("Saved_Specs_Key", "");
            if (!specifications.equals("")) {
                Type specsType = new TypeToken<CalculatorSettings>() {}.getType();
                // Restored specs let onActivityCreated resume an interrupted calculation or ad
                // flow.
                calcSpecs = new Gson().fromJson(specifications, specsType);
            } else {
                calcSpecs = null;
            }
        } else {
            // Initiate an empty starting point.
            memoryClickCount = 0;
            calcIds = "";
            varIds = "";
            containsConversion = false;
            containsExchangeRate = false;
            feedEntries = new ArrayList<>();
            // Restores calcEntries, the locked positions and resultString from shared preferences;
            // feed values, ids and flags are not stored there, so they start empty.
            restoreFromPrefs();
            calcSpecs = null;
        }
    }

    // The calculator is hidden, not rebuilt, while Settings is open, so the key label is set again here.
    // A view not made yet, as while the activity is recreated, gets it in onActivityCreated.
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // getDecimalSeparator() true means comma; only the label changes, and the key still sends
        // ".".
        if (!hidden && rootView != null) ((TextView) rootView.findViewById(R.id.digitTV)).setText(MainActivity.getDecimalSeparator() ? "," : ".");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_calculator, container, false);

        // Store the value passed on to dialogs.
        lifecycleOwner = getViewLifecycleOwner();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Update the host's menu items.
        calcHost.onFlagsChanged(true, true, true);

        // Locate and save the ad layout.
        adLayout = rootView.findViewById(R.id.adLayout);

        // Show alternative ad/rating screen if banner is not available.
        noBannerView = rootView.findViewById(R.id.noBannerTV);
        // Tapping the placeholder shown instead of a banner offers the rating prompt and logs a
        // feedback event.
        noBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the rating prompt.
                RatingPrompt.showRatingIfDue(Objects.requireNonNull(getActivity()), true);

                // Send analytics for when there was a click a feedback banner.
                Bundle eventBundle = new Bundle();
                eventBundle.putString("feedback_type", "noBanner_click");
                FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity())).logEvent("user_initiated_feedback", eventBundle);
            }
        });

        // Set the listener on the keypad.
        rootView.findViewById(R.id.oneTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.twoTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.threeTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.fourTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.fiveTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.sixTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.sevenTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.eightTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.nineTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.zeroTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.bracketsTV).setOnClickListener(bracketsListener);

        // The label follows the separator setting while keypadListener always sends ".";
        // applyCalcResult turns dots into commas for display when needed.
        TextView digitTV = rootView.findViewById(R.id.digitTV);
        digitTV.setOnClickListener(keypadListener);
        if (MainActivity.getDecimalSeparator()) {
            digitTV.setText(",");
        } else {
            digitTV.setText(".");
        }

        rootView.findViewById(R.id.plusTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.minusTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.divideTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.multiplyTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.posminTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.percentTV).setOnClickListener(keypadListener);
        rootView.findViewById(R.id.resultTV).setOnClickListener(resultListener);
        rootView.findViewById(R.id.backspaceIV).setOnClickListener(backspaceListener);
        clearButton = rootView.findViewById(R.id.clearTV);
        clearButton.setOnClickListener(clearListener);
        memoryButton = rootView.findViewById(R.id.memoryTV);
        memoryButton.setOnClickListener(memoryListener);
        memoryButton.setOnLongClickListener(memoryLongListener);

        // Update the button text if needed.
        if (!MainActivity.getMemoryString().equals("")) {
            // A value kept in memory from earlier turns the key into recall right away.
            memoryButton.setText(getString(R.string.memRecall));

            // Inform the user that the memory can be cleared.
            Toast toast = Toast.makeText(getActivity(), getString(R.string.hold_clear_mem), Toast.LENGTH_SHORT);
            TextView message = toast.getView().findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        rootView.findViewById(R.id.scientificIV).setOnClickListener(scientificListener);
        rootView.findViewById(R.id.insertIV).setOnClickListener(insertListener);

        // Set up the history list
        historyOpenPending = false;
        // -1 means no chosen row, so scrollToHistoryPosition goes to the last item.
        historyPosition = -1;
        // setupHistory creates historyRecycler, which setupSwipeToDelete attaches to, so these two
        // calls must stay in this order.
        setupHistory();
        setupSwipeToDelete();

        // Store the fragment listener.
        calcListener = this;

        // Store the instance.
        calculatorFragment = this;

        // Apply the calculation text view with correct properties.
        activeCalcView = rootView.findViewById(R.id.activeCalcTV);
        // Long expressions scroll inside the view; applyCalcResult scrolls to the end when there
        // are more than four lines.
        activeCalcView.setMovementMethod(new ScrollingMovementMethod());
        activeCalcView.setOnClickListener(displayListener);

        // Load the calculations from previous session or activity resume.
        if (calcEntries.size() > 0) {
            // Show the pending calculation.
            applyCalcResult(ExpressionEditor.buildDisplay(calcEntries, getActivity()), false);
        } else {
            // An empty result would leave a blank display, so "0" is shown instead.
            if (resultString.equals("")) {
                resultString = "0";
            }
            // A blank entry with resultString as its markup; with true it is drawn in result style
            // and calcEntries stays empty.
            applyCalcResult(new HistoryEntry(new ArrayList<>(), 0, "", resultString, ""), true);
        }

        // Ensure that previous calculations meant for resume can start.
        if (calcSpecs != null && !calcSpecs.getDegreeMode() && feedEntries.size() > 0) {
            // Scientific specs with no ad counter resume the calculation, a positive counter
            // reopens the ad success dialog, and degree mode or an empty feed does neither.
            if (calcSpecs.getScientificMode() && adCounter == 0) {
                // Resuming a previous calculation.
                calculateFeed(feedEntries);
            } else if (adCounter > 0) {
                // The ad was dismissed and the user must retry.
                RewardedAdManager rewardedAdManager = new RewardedAdManager();
                rewardedAdManager.setEventRouter(this);
                rewardedAdManager.showAdSuccessDialog(getActivity(), "Fragment_Calculator", adCounter, accessBonus, creditsRequired, calcSpecs);
            }
        }

        // Load the banner only if the user is not subscribed.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Load the banner advertisement.
                if (MainActivity.getSubscribed() < System.currentTimeMillis()) {
                    loadBannerAd();
                } else {
                    // All banners are disabled for the current user.
                    noBannerView.setVisibility(View.GONE);
                    adLayout.setVisibility(View.GONE);
                }

                // Scroll history to the latest entry after the list has measured its items.
                scrollHistoryToEnd();
            }
        });

        // Save current screen for Firebase Analytics.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setCurrentScreen(getActivity(), CalculatorFragment.class.getSimpleName(), CalculatorFragment.class.getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bundle keys must match the ones read in onCreate. The misspelled "Saved_CalcArrray_Key" is
        // also used for shared preferences.
        super.onSaveInstanceState(outState);

        // Save the current calculation.
        Gson gson = new Gson();
        String json = gson.toJson(calcEntries);
        outState.putString("Saved_CalcArrray_Key", json);
        outState.putInt("Position_Locked_Calculation", lockedCalculationPosition);
        outState.putInt("Position_Locked_Variable", lockedVariablePosition);
        json = new Gson().toJson(feedEntries);
        outState.putString("Saved_FeedArray_Key", json);
        outState.putString("Saved_ResultString_Key", resultString);
        outState.putString("Calc_IDs_Key", calcIds);
        outState.putString("Var_IDs_Key", varIds);
        outState.putBoolean("Contains_Conversion_Key", containsConversion);
        outState.putBoolean("Contains_Exchange_Rate_Key", containsExchangeRate);
        // The ad counter, bonus and credits let onActivityCreated reopen the ad success dialog
        // after recreation.
        outState.putInt("Saved_AdCounter_Key", adCounter);
        outState.putInt("Saved_AccessBonus_Key", accessBonus);
        outState.putInt("Credits_Required_Key", creditsRequired);

        // Save the current dialog criteria if applicable.
        String specsJson = "";
        if (calcSpecs != null) {
            specsJson = new Gson().toJson(calcSpecs);
        }
        // An empty string stands for "no specs". onCreate restores null in that case.
        outState.putString("Saved_Specs_Key", specsJson);
    }

    @Override
    public void onPause() {
        // The history observer removed here is added back by the next result tap or by
        // handleCalcResult, which both check hasObservers().
        super.onPause();

        // Save the current calculation to the shared preferences.
        saveToPrefs();

        // Remove the current observer from the live data.
        historyViewModel.getItems().removeObserver(historyObserver);
    }

    private void setupSwipeToDelete() {
        // Items are swiped to the left (direction 4).
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging to reorder is not supported; only swipes act.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // getAdapterPosition() is -1 (NO_POSITION) for a holder that is no longer bound,
                // and the check below skips it.
                int index = viewHolder.getAdapterPosition();
                // historyPosition keeps the list scrolled near the swiped row.
                if (direction == ItemTouchHelper.LEFT && index > -1) {
                    historyPosition = index;
                    // historyObserver refreshes the adapter once the view model has deleted the
                    // session.
                    historyViewModel.delete(historyEntries.get(index));
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Action state 1 is swiping.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint paint = new Paint();

                    // Only leftward swipes (negative dX) are painted: a translucent red band as
                    // wide as the swipe, then a 280 px rounded red box at the right edge that
                    // holds the label.
                    if (dX < 0) {
                        paint.setColor(CalculatorFragment.this.getResources().getColor(R.color.transp10Red, Objects.requireNonNull(CalculatorFragment.this.getActivity()).getTheme()));
                        RectF bg = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(bg, paint);

                        // Draw a rounded rectangle on the right.
                        RectF deleteArea = new RectF(itemView.getRight() - 280, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        paint.setColor(CalculatorFragment.this.getResources().getColor(R.color.textColor_red, CalculatorFragment.this.getActivity().getTheme()));
                        c.drawRoundRect(deleteArea, 16, 16, paint);

                        // Write the text.
                        paint.setColor(Color.WHITE);
                        paint.setAntiAlias(true);
                        paint.setTextSize(40);
                        String deleteText = Objects.requireNonNull(CalculatorFragment.this.getActivity()).getResources().getString(R.string.deleteButton);
                        float textWidth = paint.measureText(deleteText);
                        // The text is centered horizontally by half its measured width; the +20,
                        // half the 40 px text size, moves the baseline down so the text sits near
                        // the middle.
                        c.drawText(deleteText, deleteArea.centerX() - textWidth/2, deleteArea.centerY()+20, paint);
                    }
                }
                // The background is drawn before the superclass moves the row, so the row is
                // painted over it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(swipeHandler).attachToRecyclerView(historyRecycler);
    }

    private void setupHistory() {
        // Initiate the adapter and associate the ViewModel.
        historyAdapter = new HistoryAdapter(getActivity());
        // A new adapter is built on every call, including the call from resultListener after
        // onPause; the view model is scoped to the activity.
        historyViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(VariableViewModel.class);
        // The activity is the lifecycle owner, so the observer is not removed with this fragment's
        // view; onPause removes it explicitly, and hasObservers() tells whether it must be added
        // again.
        historyViewModel.getItems().observe(getActivity(), historyObserver);

        // Create the history recycler.
        historyRecycler = rootView.findViewById(R.id.historyRV);

        // Set the layout manager, adapter, and item click listeners.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // stackFromEnd keeps the newest sessions at the bottom of the list.
        layoutManager.setStackFromEnd(true);
        historyRecycler.setLayoutManager(layoutManager);
        historyRecycler.setHasFixedSize(false);
        historyRecycler.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(historyItemListener);
        scrollToHistoryPosition();
    }

    private void scrollToHistoryPosition() {
        // A negative historyPosition scrolls to the last item; otherwise the row recorded by a tap
        // or swipe stays in view.
        if (historyPosition < 0) {
            historyRecycler.scrollToPosition(historyAdapter.getItemCount() - 1);
        } else {
            historyRecycler.scrollToPosition(historyPosition);
        }
    }

    private void scrollHistoryToEnd() {
        // One-shot: the scroll waits for the next layout pass, when the list has measured its
        // items, and the listener then removes itself while the observer is still alive.
        historyRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scroll the history to the bottom only when it has items to show.
                if (historyEntries.size() > 0) {
                    historyRecycler.scrollToPosition(historyAdapter.getItemCount() - 1);
                }
                if (historyRecycler.getViewTreeObserver().isAlive()) {
                    historyRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void loadBannerAd() {
        AdView adView = new AdView(Objects.requireNonNull(getActivity()));
        // The isTablet resource picks a leaderboard, otherwise a large banner.
        if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
            adView.setAdSize(AdSize.LEADERBOARD);
        } else {
            adView.setAdSize(AdSize.LARGE_BANNER);
        }
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Ensure that the banner is not already placed in the layout.
        if (adLayout.getChildCount() < 2) {
            // A new AdView joins the layout only while it has fewer than two children; otherwise
            // it still loads its ad but is not shown.
            adLayout.addView(adView);
        }

        // Set up an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Toggle the banner and the no-banner view depending on the load result.
        adView.setAdListener(new BannerAdListener(this, adView, adRequest));
    }

    /**
     * Inserts a plain number from memory or from a chosen variable, after checking it against the
     * last token and in a dry run; returns an error id, or an empty string after a successful
     * insert.
     */
    private String addInput(String numberText, boolean isLockedVariable) {
        String lastTokenID;
        int variablePosition;
        // A locked variable's position is the token count before insertion, and it is only taken
        // when no variable is locked yet.
        if (isLockedVariable && lockedVariablePosition < 0) {
            // Locked variables are inserted at the end of the calculation.
            variablePosition = calcEntries.size();
        } else {
            variablePosition = -1;
        }

        // Use the latest history result as the previous value.
        String formula = "";
        if (historyEntries.size() > 0) {
            formula = historyEntries.get(historyEntries.size() - 1).getName();
            formula = formula.replace(",", ".");
        }

        String messageID = "";
        String lastToken = "";
        // The last token's classification may already yield an error id; a second decimal point is
        // refused too, e.g. last token "3.5" with "0.2".
        if (calcEntries.size() > 0) {
            lastToken = calcEntries.get(calcEntries.size() - 1);
            String[] tokenInfo = ExpressionEditor.classifyToken(lastToken);
            lastTokenID = tokenInfo[0];
            messageID = tokenInfo[1];

            // Check if multiple digits is found in the last entry.
            if (lastToken.contains(".") && numberText.contains(".")) {
                messageID = "error_mess_multiple_digits";
            }
        } else {
            lastTokenID = "ID_Blank";
        }

        // The checks and the ± handling work on a copy, so a refused value leaves calcEntries as
        // it was.
        ArrayList<String> tempEntries = new ArrayList<>(calcEntries);

        // Ensure that negative numbers can be inserted correctly.
        if (messageID.equals("")) {
            // After a ± token, a negative value loses its minus and the ± token is dropped: [5,
            // Operation_Add, ID_PosMin_] with "-3" leaves [5, Operation_Add] and inserts "3".
            if (lastTokenID.equals("ID_PosMin_")) {
                try {
                    double testVal = Double.parseDouble(numberText);
                    if (testVal < 0) {
                        numberText = numberText.replace("-", "");
                        tempEntries.remove(tempEntries.size() - 1);
                    }
                } catch (Exception e) {
                    // Text after ± that is not a number gives an error id, and nothing is
                    // inserted.
                    messageID = "error_mess_unknown_error";
                }
            }
        }

        if (messageID.equals("")) {
            // This is a dry run on a copy. calcEntries is changed only if it succeeds.
            HistoryEntry historyEntry = ExpressionEditor.appendAndGetTokens(tempEntries, formula, "ID_Number", numberText, null);
            messageID = historyEntry.getError();
        }

        if (messageID.equals("")) {
            // Allow tokens to be inserted.
            HistoryEntry historyEntry = ExpressionEditor.appendAndRender(tempEntries, formula, "ID_Number", numberText, null, getActivity());

            // Save the locked variable position if applicable.
            calcEntries = historyEntry.getTokens();
            // The lock is recorded only after the insert succeeded.
            if (variablePosition > -1) {
                lockedVariablePosition = variablePosition;
            }

            applyCalcResult(historyEntry, false);
        }
        return messageID;
    }

    private void restoreFromPrefs() {
        // Retrieve the previous calculation from shared preferences.
        SharedPreferences preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("SHAREDPREFS_CALCULATOR_KEY", Context.MODE_PRIVATE);
        calcEntries = new ArrayList<>();
        Gson gson = new Gson();
        // Same key names as the Bundle, kept in a separate private preferences file.
        String json = preferences.getString("Saved_CalcArrray_Key", "");
        if (!json.equals("")) {
            // The TypeToken keeps the ArrayList<String> element type for Gson.
            calcEntries = gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
        }

        // Load saved position of locked elements.
        lockedCalculationPosition = preferences.getInt("Position_Locked_Calculation", -1);
        lockedVariablePosition = preferences.getInt("Position_Locked_Variable", -1);
        // A fresh install gets "0" as result and no locked positions.
        resultString = preferences.getString("Saved_ResultString_Key", "0");
    }

    private void saveToPrefs() {
        // Save the current active calc entries to the shared preferences so that the calculation stays between sessions.
        SharedPreferences.Editor editor = Objects.requireNonNull(getActivity()).getSharedPreferences("SHAREDPREFS_CALCULATOR_KEY", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(calcEntries);
        editor.putString("Saved_CalcArrray_Key", json);
        editor.putInt("Position_Locked_Calculation", lockedCalculationPosition);
        editor.putInt("Position_Locked_Variable", lockedVariablePosition);
        editor.putString("Saved_ResultString_Key", resultString);
        // Only the tokens, the locked positions and the result are persisted; apply() writes in
        // the background, so onPause is not blocked.
        editor.apply();
    }

    /**
     * Receives the finished CalculationTask result: only an error-free single token is formatted,
     * stored as a new Session and shown, and anything else shows messageID as an error.
     */
    private void handleCalcResult(ExpressionParser.ParseResult conversionResult) {
        // A copy, so replacing the value with its formatted form does not touch the parse result's
        // own list.
        ArrayList<String> endEntries = new ArrayList<>(conversionResult.getTokens());
        String messageID = conversionResult.getError();

        if (messageID.equals("") && endEntries.size() == 1) {
            // Reset the history position to avoid a jump.
            historyPosition = -1;

            String[] numberFormat;
            // Same settings as the percent display: rounding, scientific thresholds and
            // significance, plus exchange-rate rounding only when the calculation has an exchange
            // rate.
            numberFormat = TextFormatter.formatNumber(endEntries.get(0), MainActivity.getRoundCalc(), MainActivity.getScientificLow(), MainActivity.getScientificHigh(), MainActivity.getDisplaySignificance(), containsExchangeRate ? MainActivity.getExchangeRateRounding() : -1);
            String resultAmount = numberFormat[0];
            String failMessage = numberFormat[1];
            // When formatting fails, the raw value is kept and a calculation error is shown, but
            // the result is still stored and shown below.
            if (failMessage.equals("")) {
                endEntries.set(0, resultAmount);
            } else {
                endEntries.set(0, endEntries.get(0));
                DialogUtils.showError(Objects.requireNonNull(getActivity()), "error_mess_calc_not_possible");
            }

            // The entry carries the value as its only token and displayFormula as markup, with
            // failMessage as its error.
            HistoryEntry historyEntry = new HistoryEntry(endEntries, 0, referenceIds, displayFormula, failMessage);

            // Check if max history has been exceeded.
            int maxHistory = MainActivity.getMaxHistory();
            // Room is made for the new entry: with maxHistory 50 and 52 sessions, the loop
            // collects the ids of the first 3 (52 - 49), leaving 49 plus the new one.
            if (maxHistory - 1 < historyEntries.size()) {
                // History contains too many items.
                ArrayList<Integer> deleteList = new ArrayList<>();

                // Prepare the amount of items to be removed and their IDs.
                for (int i = 0; i < historyEntries.size() - (maxHistory - 1); i++) {
                    // Each session's getPosition() supplies the ids passed to fetchByIds.
                    deleteList.add(historyEntries.get(i).getPosition());
                }

                // Deletion is asynchronous: the sessions are looked up by id and removed in the
                // callback.
                historyViewModel.fetchByIds(new ExchangeArrayConsumer() {
                    @Override
                    public void accept(Session[] sessions) {
                        historyViewModel.deleteAll(sessions);
                    }
                }, new SessionRepository.SessionIdList(deleteList));
            }

            // Make sure to observe the latest history changes.
            if (!historyViewModel.getItems().hasObservers()) {
                // Adds back the observer removed in onPause, so the insert below refreshes the
                // list.
                historyViewModel.getItems().observe(Objects.requireNonNull(getActivity()), historyObserver);
            }

            // Store the calculation in the history.
            Session entry = new Session(calcEntries, endEntries.get(0).replace(",", "."), displayFormula, referenceIds, calcIds, varIds, containsConversion, containsExchangeRate);

            // Save the entry to the history database.
            historyViewModel.insert(entry);
            // Runs after the Session has been built from calcEntries and the two flags, because
            // with true applyCalcResult clears them and shows the formatted value as the result.
            applyCalcResult(historyEntry, true);
        } else {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), messageID);
        }
    }

    /**
     * Calculates feedEntries in a CalculationTask while calcEntries stays the displayed
     * expression; referenceIds and displayFormula are refreshed first, so handleCalcResult saves
     * the matching ones.
     */
    private void calculateFeed(ArrayList<String> feedEntries) {
        // Load IDs values to provide a reference for the calculation.
        HistoryEntry historyEntry = ExpressionEditor.buildDisplay(calcEntries, Objects.requireNonNull(getActivity()));
        // The display data are rebuilt from calcEntries, not from the values in feedEntries.
        referenceIds = historyEntry.getRawText();
        displayFormula = historyEntry.getDisplayMarkup();

        // handleCalcResult runs when the task hands its ParseResult to this callback.
        ConversionCallback calcDelegate = new ConversionCallback() {
            @Override
            public void onConversionSelected(ExpressionParser.ParseResult result) {
                handleCalcResult(result);
            }
        };

        // Transfer complex arguments in a container and start the calculation in an async task.
        CalculationParams params = new CalculationParams(feedEntries, MainActivity.getAutoBrackets(), MainActivity.getCalcMode());

        // The auto-bracket setting and calculation mode are read when the task starts, not when it
        // finishes.
        CalculationTask task = new CalculationTask(calcDelegate);
        task.execute(params);
    }

    /**
     * Passes the tokens, referenceIds and the latest history result to CalculationProcessor, with
     * this fragment as the callback.
     */
    private void showCalcDialog() {
        String formula = "";
        if (historyEntries.size() > 0) {
            formula = historyEntries.get(historyEntries.size() - 1).getName();
        }

        CalculationProcessor calculationProcessor = new CalculationProcessor();
        calculationProcessor.calculateExpression(this, getActivity(), MainActivity.getAutoBrackets(), calcEntries, referenceIds, formula);
    }

    /**
     * Every edit and every result goes through here: false draws the expression muted with bracket
     * markers and empties resultString, while true shows resultString as the result in orange and
     * empties the expression.
     */
    private void applyCalcResult(HistoryEntry historyEntry, boolean insertResult) {
        calcEntries = historyEntry.getTokens();

        // Check if the locked position has been satisfied.
        if (calcEntries.size() <= lockedCalculationPosition || insertResult) {
            // A lock is released when the expression shrinks to its recorded size or below: a
            // calculation locked at 3 is freed by backspacing to 3 tokens, and any result frees
            // both locks.
            lockedCalculationPosition = -1;
        }

        // Check if the locked position has been satisfied.
        if (calcEntries.size() <= lockedVariablePosition || insertResult) {
            lockedVariablePosition = -1;
        }

        // The open-bracket count goes to buildStyledText as its indicator flag.
        int indicatorFlag = historyEntry.getOpenBrackets();

        // Get the reference IDs and the calculation string.
        referenceIds = historyEntry.getRawText();

        displayFormula = historyEntry.getDisplayMarkup();
        String calculationString = displayFormula.replace("~", " ");

        // Display only: internal forms keep dots, and the view gets commas when the setting asks
        // for them, e.g. "3.5 + 1" shows as "3,5 + 1".
        if (MainActivity.getDecimalSeparator() && calculationString.contains(".")) {
            calculationString = calculationString.replace(".", ",");
        } else if (!MainActivity.getDecimalSeparator() && calculationString.contains(",")) {
            calculationString = calculationString.replace(",", ".");
        }

        if (!insertResult) {
            // The muted color marks an expression still being edited.
            activeCalcView.setTextColor(getResources().getColor(R.color.textColor_display_40light, Objects.requireNonNull(getActivity()).getTheme()));
            SpannableString message = TextFormatter.buildStyledText(Objects.requireNonNull(getActivity()), calculationString, indicatorFlag);
            // Editing discards the shown result; clearListener reads an empty resultString as
            // nothing final on screen.
            resultString = "";
            activeCalcView.setText(message);

            if (calcEntries.size() > 0 || !activeCalcView.getText().toString().equals("")) {
                clearButton.setText(R.string.clear);
            }
        } else {
            // Catch any rare case when result string is empty.
            if (resultString.equals("") && calcEntries.size() > 0) {
                // After an edit resultString is empty, so a result from handleCalcResult takes its
                // single formatted token here.
                resultString = calcEntries.get(0);
            }

            if (MainActivity.getDecimalSeparator() && resultString.contains(".")) {
                resultString = resultString.replace(".", ",");
            } else if (!MainActivity.getDecimalSeparator() && resultString.contains(",")) {
                resultString = resultString.replace(",", ".");
            }

            SpannableString span = new SpannableString(resultString);
            // Everything from E to the end gets the display color, e.g. "E8" in "1,2E8".
            if (resultString.contains("E")) {
                int exponentColor = getResources().getColor(R.color.textColor_display, Objects.requireNonNull(getActivity()).getTheme());
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(exponentColor);
                int end = span.length();
                span.setSpan(foregroundColorSpan, resultString.indexOf("E"), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            activeCalcView.setText(span);
            activeCalcView.setTextColor(getResources().getColor(R.color.textColor_acc_orange, Objects.requireNonNull(getActivity()).getTheme()));

            // Clear the main calculation.
            calcEntries.clear();
            // The next keypress starts a new expression from an empty list, and the conversion and
            // exchange-rate flags are reset with it.
            containsConversion = false;
            containsExchangeRate = false;

            clearButton.setText(R.string.clear);
        }

        // More than four lines scrolls the view to show the end; otherwise it returns to the top.
        if (activeCalcView.getLineCount() > 4) {
            activeCalcView.scrollTo(0, activeCalcView.getLayout().getHeight() - activeCalcView.getHeight());
        } else {
            activeCalcView.scrollTo(0, 0);
        }
    }

    /**
     * Inserts a stored calculation's tokens, endEntries, either wrapped in brackets or joined onto
     * the expression after checking its first token; the lock position is set only on success.
     */
    private void insertCalcValue(String clickID, boolean includeInBrackets, ArrayList<String> endEntries) {
        int calcPosition;
        // The lock marks where the inserted calculation begins; with brackets it moves one past
        // the "(", e.g. 4 tokens give position 5.
        if (clickID.equals("Use_Locked_Calculation") && lockedCalculationPosition < 0) {
            calcPosition = calcEntries.size();
            if (includeInBrackets) {
                // The first bracket is inserted before the calculation.
                calcPosition++;
            }
        } else {
            calcPosition = -1;
        }

        String valueString = endEntries.get(0);
        HistoryEntry historyEntry;
        String failMessageID;
        if (includeInBrackets) {
            // Wrap this value in brackets to avoid incorrect calculation format.
            String messageID = ExpressionEditor.appendAndGetTokens(new ArrayList<>(calcEntries), "", "ID_Bracket_Left", "(", null).getError();
            // The dry run on a copy leaves calcEntries untouched when a "(" is not allowed here.
            if (messageID.equals("")) {
                calcEntries = ExpressionEditor.appendAndGetTokens(calcEntries, "", "ID_Bracket_Left", "(", null).getTokens();
                // The calculation's tokens are added between "(" and ")" without their own checks;
                // buildDisplay then checks the whole expression.
                calcEntries.addAll(endEntries);

                calcEntries = ExpressionEditor.appendAndGetTokens(calcEntries, "", "ID_Bracket_Right", ")", null).getTokens();
                historyEntry = ExpressionEditor.buildDisplay(calcEntries, Objects.requireNonNull(getActivity()));
                failMessageID = historyEntry.getError();
            } else {
                // An empty entry carries the error id to the common check at the end.
                historyEntry = new HistoryEntry(new ArrayList<>(), 0, null, null, messageID);
                failMessageID = messageID;
            }
        } else {
            // Verify the calc result or present a failure message.
            String[] labelInfo = ExpressionEditor.classifyToken(valueString);
            String tokenID = labelInfo[0];
            String messageID = labelInfo[1];

            String lastToken = "";
            if (calcEntries.size() > 0) {
                lastToken = calcEntries.get(calcEntries.size() - 1);
            }

            boolean posminConverted = false;

            // Verify that negative number and operation can be inserted together as a negative number.
            if (valueString.contains("ID_PosMin_") && messageID.equals("") && lastToken.equals("ID_PosMin_")) {
                // Remove the last element of the calculation and clean the new value.
                calcEntries.remove(calcEntries.size() - 1);
                // A value carrying the ID_PosMin_ marker after a ± token: the ± token is dropped
                // and the marker is removed from the value.
                valueString = valueString.replace("ID_PosMin_", "");
                posminConverted = true;
            } else if (tokenID.equals("ID_Number") && messageID.equals("") && lastToken.equals("ID_PosMin_")) {
                // A negative value needs to be inserted after an operation;
                try {
                    double testVal = Double.parseDouble(valueString);
                    if (testVal < 0) {
                        // Remove the last element of the calculation and clean the new value.
                        calcEntries.remove(calcEntries.size() - 1);
                        // The minus is removed while an exponent sign is kept: "-2E-3" becomes
                        // "-2E+3", then "2E+3", then "2E-3" again.
                        valueString = valueString.replace("E-", "E+");
                        valueString = valueString.replace("-", "");
                        valueString = valueString.replace("E+", "E-");
                    }
                    // Also set for values that are not negative, so the value is classified again
                    // below.
                    posminConverted = true;
                } catch (Exception e) {
                    // Failure to allow this insert.
                    messageID = "error_mess_parser_fail_conv_posmin";
                }
            }

            if (posminConverted) {
                labelInfo = ExpressionEditor.classifyToken(valueString);
                tokenID = labelInfo[0];
                messageID = labelInfo[1];
            }

            if (messageID.equals("")) {
                // Allow insertion of the first value.
                historyEntry = ExpressionEditor.appendAndGetTokens(calcEntries, "", tokenID, valueString, null);
                // Only the first value token is checked by the editor; the rest of endEntries is
                // appended without checks and verified by buildDisplay.
                calcEntries = historyEntry.getTokens();
                failMessageID = historyEntry.getError();

                if (endEntries.size() > 0 && failMessageID.equals("")) {
                    // endEntries is the caller's list and loses its first element here.
                    endEntries.remove(0);
                    calcEntries.addAll(endEntries);
                }

                historyEntry = ExpressionEditor.buildDisplay(calcEntries, Objects.requireNonNull(getActivity()));
                failMessageID = historyEntry.getError();
            } else {
                historyEntry = new HistoryEntry(new ArrayList<>(), 0, null, null, messageID);
                failMessageID = messageID;
            }
        }

        // The error entries built above carry messageID, so this test agrees with failMessageID.
        if (historyEntry.getError().equals("")) {
            // Store the locked calculation position if applicable.
            if (calcPosition > -1) {
                lockedCalculationPosition = calcPosition;
            }
            applyCalcResult(historyEntry, false);
        } else {
            DialogUtils.showError(Objects.requireNonNull(getActivity()), failMessageID);
        }
    }
}
