/*
 * Expands references to stored subroutines and variables inside a calculation's token list, checks
 * bracket balance, and reports the outcome to a TransferCallback. Each entry point resets the run
 * state and starts processExpression. Each pass resolves at most one reference through an
 * asynchronous view-model lookup, and the lookup's consumer builds a new token list and calls
 * processExpression again. The chain ends with a pass that makes no lookup: it counts conversion
 * tokens, gathers referenced IDs, closes or rejects brackets, and calls onImportRequested, or
 * onExportRequested in subroutine mode. Fields carry state between passes, so overlapping runs on
 * one instance would mix it.
 */
package com.torrorex.calculythm.calculation;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.torrorex.calculythm.callbacks.TransferCallback;
import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.callback.FunctionConsumer;
import com.torrorex.calculythm.db.viewmodel.FormulaViewModel;
import com.torrorex.calculythm.db.viewmodel.HistoryViewModel;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.VariableEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CalculationProcessor {
    /**
     * IDs parsed by includeSubroutine across every pass of a run; duplicates are removed through a
     * HashSet before reporting, which does not keep their order.
     */
    private ArrayList<Integer> subroutineNumbers;
    /**
     * Comma-delimited IDs of subroutines referenced directly in the original tokens, such as
     * ",12,5,"; cleared in the first pass and rebuilt in the final one.
     */
    private String subroutineIds;
    private ArrayList<Integer> variableNumbers;
    private String variableIds;
    /**
     * Tokens in the fully expanded list that contain "#Conversion_"; reset only in the first pass
     * and counted only in a pass that makes no lookup.
     */
    private int conversionCount;
    private int exchangeRateCount;
    /**
     * Used only to obtain the two view models on first use.
     */
    private FragmentActivity activity;
    private TransferCallback display;
    private FormulaViewModel subroutineModel;
    private HistoryViewModel variableModel;
    /**
     * When true, missing right brackets are appended; when false, unclosed brackets are reported
     * as an error.
     */
    private boolean closingAllowed;
    /**
     * Title, subtitle and identifier are only passed on in onExportRequested reports.
     */
    private String title;
    private String subtitle;
    private String identifier;
    private boolean subroutineMode;
    private String numberFormat;
    /**
     * Set by the include methods and their consumers and handed to the next processExpression
     * call, where a parameter of the same name hides it.
     */
    private String errorMessage;

    /**
     * One pass of the chain: tokens is always the original list, tempTokens the list after earlier
     * replacements (null in the first pass), line the original text, expression the display text
     * from the last replacement, and counter the index where the search for the next reference
     * starts.
     */
    private void processExpression(ArrayList<String> tokens, ArrayList<String> tempTokens, String line, String expression, int counter, String errorMessage) {
        ArrayList<String> tempfinish = new ArrayList<>();
        boolean return_values = true;

        // In the first pass there is no replaced list and no error, so work starts from a copy of
        // the original tokens and the run totals are cleared; later passes continue from the list
        // the consumer built.
        if ((tempTokens != null && tempTokens.size() >= 1) || !errorMessage.equals("")) {
            tempfinish.addAll(tempTokens);
        } else {

            tempfinish.addAll(tokens);
            subroutineIds = "";
            variableIds = "";
            conversionCount = 0;
            exchangeRateCount = 0;
        }

        // The resolved text replaces the original line for the checks below
        String currentLine = line;
        if (!expression.equals("")) {
            currentLine = expression;
        }

        // Resolve one included subroutine or variable; the lookup callback calls back into this method
        if ((currentLine.contains("#SUBROUTINE_INCLUDED_") || currentLine.contains("#VARIABLE_INCLUDED_")) && errorMessage.equals("")) {
            for (int i = counter; i < tempfinish.size(); i++) {
                String splitter = tempfinish.get(i);
                if (splitter.contains("#SUBROUTINE_INCLUDED_")) {
                    // Clearing return_values makes every later block skip, so this pass ends here
                    // and the lookup's consumer starts the next pass.
                    return_values = false;
                    this.includeSubroutine(tokens, tempfinish, line, i);
                    // Jumping past the end stops at the first reference found, so each pass starts
                    // at most one lookup.
                    i = tempfinish.size();
                }
                // The return_values check keeps a token that holds both markers from starting a
                // second lookup in the same pass.
                if (splitter.contains("#VARIABLE_INCLUDED_") && return_values) {
                    return_values = false;
                    this.includeVariable(tokens, tempfinish, line, currentLine, i);
                    i = tempfinish.size();
                }
            }
        }

        if (return_values && (currentLine.contains("#Conversion_") || currentLine.contains("#ExchRate_")) && errorMessage.equals("")) {
            // Counts over the whole expanded list from index 0, so references brought in by
            // subroutines are included.
            for (int i = 0; i < tempfinish.size(); i++) {
                String splitter = tempfinish.get(i);
                if (splitter.contains("#Conversion_")) {
                    conversionCount++;
                }
                if (splitter.contains("#ExchRate_")) {
                    exchangeRateCount++;
                }
            }
        }

        // Reads the original line and tokens, so these IDs cover only references written directly,
        // not those reached through a subroutine; prefixes "#SUBROUTINE_INCLUDED_12" and
        // "#SUBROUTINE_INCLUDED_5" give ",12,,5,", which the loops below collapse to ",12,5,".
        if (return_values && (line.contains("#SUBROUTINE_INCLUDED_") || line.contains("#VARIABLE_INCLUDED_")) && errorMessage.equals("")) {
            StringBuilder idSubroutine = new StringBuilder();
            StringBuilder idVariable = new StringBuilder();
            for (int i = 0; i < tokens.size(); i++) {
                String splitter = tokens.get(i);

                if (splitter.contains("#SUBROUTINE_INCLUDED_")) {
                    String result = splitter.substring(0, splitter.indexOf("\u2329"))
                            .replace("#SUBROUTINE_INCLUDED_", "")
                            .replace("ID_PosMin_", "")
                            .replace("_Operation_Percent", "");
                    try {
                        Integer.parseInt(result);
                        idSubroutine.append(",").append(result).append(",");
                    } catch (Exception e) {
                        // This sets the parameter, not the field, so the bracket checks below are
                        // skipped and the last branch reports the error.
                        errorMessage = "error_mess_calc_not_found";
                    }
                }

                if (splitter.contains("#VARIABLE_INCLUDED_")) {
                    String result2 = splitter.substring(0, splitter.indexOf("\u2217"))
                            .replace("#VARIABLE_INCLUDED_", "")
                            .replace("ID_PosMin_", "")
                            .replace("_Operation_Percent", "");
                    try {
                        Integer.parseInt(result2);
                        idVariable.append(",").append(result2).append(",");
                    } catch (Exception e) {
                        errorMessage = "error_mess_var_not_found";
                    }
                }
            }

            subroutineIds = idSubroutine.toString();
            while (subroutineIds.contains(",,")) {
                subroutineIds = subroutineIds.replace(",,", ",");
            }

            variableIds = idVariable.toString();
            while (variableIds.contains(",,")) {
                variableIds = variableIds.replace(",,", ",");
            }
        }

        if (return_values && errorMessage.equals("")) {
            // Counts tokens containing a bracket in the original tokens; for "(", "(", "2", ")"
            // this gives 2 - 1 = 1 unclosed bracket, so one ")" is appended below.
            int number_brackets_left = 0;
            int number_brackets_right = 0;

            for (int i = 0; i < tokens.size(); i++) {
                if (tokens.get(i).contains("(")) {
                    number_brackets_left++;
                }
                if (tokens.get(i).contains(")")) {
                    number_brackets_right++;
                }
            }
            number_brackets_left = number_brackets_left - number_brackets_right;

            if (subroutineNumbers.size() > 0) {
                Set<Integer> set = new HashSet<>(subroutineNumbers);
                subroutineNumbers = new ArrayList<>(set);
            }

            if (variableNumbers.size() > 0) {
                Set<Integer> set = new HashSet<>(variableNumbers);
                variableNumbers = new ArrayList<>(set);
            }

            boolean trig = false;
            // The flag is only computed in subroutine mode and is passed only to
            // onExportRequested.
            if (subroutineMode && (currentLine.contains("#Scientific_Arccosine_(")
                    || currentLine.contains("#Scientific_Arcsine_(")
                    || currentLine.contains("#Scientific_Arctangent_(")
                    || currentLine.contains("#Scientific_Cosine_(")
                    || currentLine.contains("#Scientific_Sine_(")
                    || currentLine.contains("#Scientific_Tangent_("))) {
                trig = true;
            }

            if (number_brackets_left > 0 && closingAllowed) {
                // Close the open brackets if the last token can end an expression
                String number_identified = tempfinish.get(tempfinish.size() - 1);
                String[] returnMessage_ID = ExpressionEditor.classifyToken(number_identified);
                // Brackets are closed only after a token that can end an operand; any other kind,
                // such as a trailing operator, leaves both lists unchanged and the report carries
                // error_mess_calc_not_possible.
                switch (returnMessage_ID[0]) {
                    case "ID_Number":
                    case "ID_Contains_PosMin":
                    case "ID_PosMin_":
                    case "ID_Contains_PosMin_Percent":
                    case "ID_Contains_Percent":
                    case "ID_Reference":
                    case "ID_Reference_Contains_PosMin_Percent":
                    case "ID_Reference_Contains_PosMin":
                    case "ID_Reference_Contains_Percent":
                    case ")_Operation_Percent":
                    case "_Operation_Percent":
                    case "ID_Exchange_Rate":
                    case "ID_Conversion":
                    case "ID_Digit":
                    case "ID_Bracket_Right":
                        // A trailing digit token loses every "." before the brackets close, so
                        // "7." becomes "7" in both lists.
                        if (returnMessage_ID[0].equals("ID_Digit")) {
                            tokens.set(tokens.size() - 1, number_identified.replace(".", ""));
                            tempfinish.set(tempfinish.size() - 1, number_identified.replace(".", ""));
                        }
                        for (int i = 0; i < number_brackets_left; i++) {
                            tokens.add(")");
                            tempfinish.add(")");
                        }
                        break;
                    default:
                        // The report below passes the second slot of the classification, so in the
                        // accepted cases it carries whatever classifyToken put there.
                        returnMessage_ID[1] = "error_mess_calc_not_possible";
                        break;
                }

                if (!subroutineMode) {
                    display.onImportRequested(tokens, tempfinish, subroutineIds, variableIds, conversionCount, exchangeRateCount, subroutineNumbers, variableNumbers, returnMessage_ID[1]);
                } else {
                    display.onExportRequested(title, subtitle, identifier, tempfinish, conversionCount, exchangeRateCount, subroutineNumbers, variableNumbers, trig, returnMessage_ID[1]);
                }

            } else if (number_brackets_left > 0 && !closingAllowed) {
                // Subroutine mode always sets closingAllowed, so this branch is reached only in
                // expression mode and reports through onImportRequested alone.
                display.onImportRequested(new ArrayList<>(), new ArrayList<>(), "", "", -1, -1, new ArrayList<>(), new ArrayList<>(), "error_mess_closing_brackets");
            } else if (number_brackets_left < 0) {
                if (!subroutineMode) {
                    display.onImportRequested(new ArrayList<>(), new ArrayList<>(), "", "", -1, -1, new ArrayList<>(), new ArrayList<>(), "error_mess_uneven_brackets");
                } else {
                    display.onExportRequested(title, subtitle, identifier, new ArrayList<>(), -1, -1, new ArrayList<>(), new ArrayList<>(), false, "error_mess_uneven_brackets");
                }

            } else {
                if (!subroutineMode) {
                    // The enclosing check guarantees errorMessage is empty here.
                    display.onImportRequested(tokens, tempfinish, subroutineIds, variableIds, conversionCount, exchangeRateCount, subroutineNumbers, variableNumbers, errorMessage);
                } else {
                    display.onExportRequested(title, subtitle, identifier, tempfinish, conversionCount, exchangeRateCount, subroutineNumbers, variableNumbers, trig, errorMessage);
                }
            }
        } else if (!errorMessage.equals("")) {
            // Errors are reported with empty lists, empty ID strings and counts of -1.
            if (!subroutineMode) {
                display.onImportRequested(new ArrayList<>(), new ArrayList<>(), "", "", -1, -1, new ArrayList<>(), new ArrayList<>(), errorMessage);
            } else {
                display.onExportRequested(title, subtitle, identifier, new ArrayList<>(), -1, -1, new ArrayList<>(), new ArrayList<>(), false, errorMessage);
            }
        }
    }

    /**
     * Parses the subroutine ID from the reference at index, records it, and asks
     * FormulaViewModel.fetchById for the stored formula; the consumer continues the chain with
     * processExpression.
     */
    private void includeSubroutine(ArrayList<String> tokens, ArrayList<String> current, String sourceText, int index) {
        // Cleared so that an error from an earlier pass does not carry into this lookup.
        errorMessage = "";

        if (subroutineModel == null) {
            subroutineModel = new ViewModelProvider(activity).get(FormulaViewModel.class);
        }

        final String target = current.get(index);
        final String cleanedIdString = target.substring(0, target.indexOf("\u2329"))
                .replace("#SUBROUTINE_INCLUDED_", "")
                .replace("ID_PosMin_", "")
                .replace("_Operation_Percent", "");

        // If parsing fails, the lookup still runs with -1 and the error set, and the error travels
        // into the next pass.
        int pid = -1;
        try {
            pid = Integer.parseInt(cleanedIdString);
            subroutineNumbers.add(pid);
        } catch (Exception e) {
            errorMessage = "error_mess_calc_not_found";
        }

        try {
            final int finalPid = pid;
            subroutineModel.fetchById(new CalculationConsumer() {
                @Override
                public void accept(Formula value) {
                    if (value == null) {
                        errorMessage = "error_mess_calc_not_found";
                        // The unchanged list and the error go to the next pass, which then reports
                        // instead of looking up again.
                        processExpression(tokens, current, sourceText, "", index + 1, errorMessage);
                    } else {
                        // Replace the reference token with the subroutine's tokens wrapped in brackets
                        ArrayList<String> replacementTokens = new ArrayList<>();
                        StringBuilder gui = new StringBuilder();

                        // Every token equal to the reference is replaced, not only the one at
                        // index, by an optional sign marker, "(", the formula's tokens, ")" and an
                        // optional percent marker, added through
                        // ExpressionEditor.appendAndGetTokens with the current number format.
                        for (int i = 0; i < current.size(); i++) {
                            String splitter = current.get(i);
                            if (splitter.equals(target)) {
                                if (target.contains("ID_PosMin_")) {
                                    replacementTokens = ExpressionEditor.appendAndGetTokens(replacementTokens, numberFormat, "ID_PosMin_", "ID_PosMin_", null).getTokens();
                                    gui.append("ID_PosMin_");
                                }
                                replacementTokens = ExpressionEditor.appendAndGetTokens(replacementTokens, numberFormat, "ID_Bracket_Left", "(", null).getTokens();
                                gui.append("(");
                                replacementTokens.addAll(value.getTokens());
                                gui.append(value.getRawDisplay());
                                replacementTokens = ExpressionEditor.appendAndGetTokens(replacementTokens, numberFormat, "ID_Bracket_Right", ")", null).getTokens();
                                gui.append(")");
                                if (target.contains("_Operation_Percent")) {
                                    replacementTokens = ExpressionEditor.appendAndGetTokens(replacementTokens, numberFormat, "_Operation_Percent", "_Operation_Percent", null).getTokens();
                                    gui.append("_Operation_Percent");
                                }
                                gui.append(" ");
                            } else {
                                replacementTokens.add(splitter);
                                gui.append(splitter).append(" ");
                            }
                        }
                        // The counter restarts at 0 because the inserted tokens may hold further
                        // references.
                        processExpression(tokens, replacementTokens, sourceText, gui.toString(), 0, errorMessage);
                    }
                }
            }, finalPid);
        } catch (Exception e) {
            // An exception thrown by the lookup call ends the chain with an empty list and an
            // error.
            if (errorMessage.equals("")) errorMessage = "error_mess_calc_not_found";
            processExpression(tokens, new ArrayList<>(), sourceText, "", 0, errorMessage);
        }
    }

    /**
     * Works like includeSubroutine but looks up the ID through HistoryViewModel.findById and puts
     * a single value token in place of the reference.
     */
    private void includeVariable(ArrayList<String> tokens, ArrayList<String> current, String sourceText, String replacement, int index) {
        errorMessage = "";

        if (variableModel == null) {
            variableModel = new ViewModelProvider(activity).get(HistoryViewModel.class);
        }

        final String target = current.get(index);
        final String cleanedIdString = target.substring(0, target.indexOf("\u2217"))
                .replace("#VARIABLE_INCLUDED_", "")
                .replace("ID_PosMin_", "")
                .replace("_Operation_Percent", "");

        int pid = -1;
        try {
            pid = Integer.parseInt(cleanedIdString);
            variableNumbers.add(pid);
        } catch (Exception e) {
            errorMessage = "error_mess_var_not_found";
        }

        try {
            final int finalPid = pid;
            variableModel.findById(new FunctionConsumer() {
                @Override
                public void accept(VariableEntity variable) {
                    // A variable with an empty name counts as not found.
                    if (variable == null || variable.getName().equals("") || variable.getName().isEmpty()) {
                        errorMessage = "error_mess_var_not_found";
                        processExpression(tokens, current, sourceText, "", index + 1, errorMessage);
                    } else {
                        String value = variable.getValue();
                        // Rebuilds the value with the sign and percent markers the reference
                        // carried; a percent-only reference turns "12" into
                        // "12_Operation_Percent".
                        if (target.contains("ID_PosMin_") || target.contains("_Operation_Percent")) {
                            StringBuilder builder = new StringBuilder();
                            if (!target.contains("ID_PosMin_")) {
                                builder.append(value).append("_Operation_Percent");
                            } else {
                                try {
                                    // Negating a negative value drops its minus sign instead of adding a sign
                                    // token; the "E-" of an exponent keeps its minus.
                                    if (Double.parseDouble(value) < 0.0) {
                                        // For example "-2.5E-3" becomes "2.5E-3", while a
                                        // non-negative "4" becomes "ID_PosMin_4".
                                        value = value.replace("E-", "E+").replace("-", "").replace("E+", "E-");
                                    } else {
                                        builder.append("ID_PosMin_");
                                    }
                                    builder.append(value);
                                    if (target.contains("_Operation_Percent")) {
                                        builder.append("_Operation_Percent");
                                    }
                                } catch (Exception e) {
                                    // A non-numeric value leaves the builder empty, so the token
                                    // becomes an empty string and this error goes into the next
                                    // pass.
                                    errorMessage = "error_mess_failed_negative";
                                }
                            }
                            value = builder.toString();
                        }

                        current.set(index, value);
                        StringBuilder gui = new StringBuilder();

                        // Other tokens equal to the reference are replaced too; replaced values
                        // join the display text without a trailing space.
                        for (int i = 0; i < current.size(); i++) {
                            String splitter = current.get(i);
                            if (splitter.equals(target)) {
                                current.set(i, value);
                                gui.append(value);
                            } else {
                                gui.append(splitter).append(" ");
                            }
                        }

                        // The search resumes after index because a value token holds no further
                        // reference.
                        processExpression(tokens, current, sourceText, gui.toString(), index + 1, errorMessage);
                    }
                }
            }, finalPid);
        } catch (Exception e) {
            if (errorMessage.equals("")) errorMessage = "error_mess_var_not_found";
            processExpression(tokens, new ArrayList<>(), sourceText, "", 0, errorMessage);
        }
    }

    /**
     * Entry for an expression being edited: it reports through onImportRequested, resets both ID
     * lists, and starts the first pass with no replaced list and no error.
     */
    public void calculateExpression(TransferCallback transferCallback, FragmentActivity activity, boolean closingAllowed, ArrayList<String> tokens, String text, String numberFormat) {
        this.subroutineMode = false;
        this.display = transferCallback;
        this.activity = activity;
        this.closingAllowed = closingAllowed;
        this.numberFormat = numberFormat;
        subroutineNumbers = new ArrayList<>();
        variableNumbers = new ArrayList<>();
        processExpression(tokens, null, text, "", 0, "");
    }

    /**
     * Entry for checking a stored formula: always allows bracket closing and reports through
     * onExportRequested with the given title, subtitle and the formula's main display string.
     */
    public void calculateSubroutine(String title, String subtitle, TransferCallback transferCallback, FragmentActivity activity, Formula formula) {
        this.title = title;
        this.subtitle = subtitle;
        this.identifier = formula.getMainDisplay();
        this.subroutineMode = true;
        this.display = transferCallback;
        this.activity = activity;
        this.closingAllowed = true;
        // An empty number format is passed to appendAndGetTokens when subroutine references are
        // expanded in this mode.
        this.numberFormat = "";
        subroutineNumbers = new ArrayList<>();
        variableNumbers = new ArrayList<>();
        processExpression(formula.getTokens(), null, formula.getRawDisplay(), "", 0, "");
    }
}
