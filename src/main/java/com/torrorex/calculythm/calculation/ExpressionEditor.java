/*
 * Keypad input enters through appendAndRender or appendAndGetTokens, which differ only in whether
 * an activity is passed for display text, and both run append. append maps the key to a kind,
 * classifies the last token with classifyToken, and checks it against END_TYPES, OPEN_TYPES or
 * NUMBER_TYPES before it adds, merges or rejects the key. backspace trims the last token and
 * buildDisplay only re-renders. Every path ends in build, which joins the tokens, counts the
 * brackets and asks displayToken for the shown text of each token. All state is in the token lists
 * passed in; the class keeps none of its own.
 */
package com.torrorex.calculythm.calculation;

import androidx.fragment.app.FragmentActivity;

import com.torrorex.calculythm.editor.HistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Input editor of the calculator: turns the keypad's (type, value) pairs into the tokens the
 * ExpressionParser reads, and renders the display markup TextFormatter styles.
 *
 * <p>Every method works on a copy and returns a HistoryEntry with the new tokens, the number of
 * unclosed brackets, the raw token text, the display markup and an error key ("" when the entry
 * was accepted; on an error the tokens are unchanged).
 */
public class ExpressionEditor {

    /**
     * Tags that live inside a token string: the prefix marks a sign toggle and the suffix marks a
     * percent, so "ID_PosMin_5_Operation_Percent" is -5%.
     */
    private static final String POSMIN = "ID_PosMin_";
    private static final String PERCENT = "_Operation_Percent";

    /** Tokens that can end an operand, so an operator or a closing bracket may follow. */
    private static final List<String> END_TYPES = Arrays.asList(
            "ID_Number", "ID_Digit", "ID_Contains_PosMin", "ID_Contains_Percent", "ID_Contains_PosMin_Percent",
            "ID_Reference", "ID_Reference_Contains_PosMin", "ID_Reference_Contains_Percent",
            "ID_Reference_Contains_PosMin_Percent", "ID_Bracket_Right", ")_Operation_Percent", "_Operation_Percent",
            "ID_Conversion", "ID_Exchange_Rate");

    /** Tokens after which a new operand may start. */
    private static final List<String> OPEN_TYPES = Arrays.asList(
            "ID_Blank", "ID_Operation", "ID_Bracket_Left", "ID_PosMin_(", "ID_Science_Function",
            "ID_SciFunc_Contains_PosMin");

    /** Tokens that a typed digit extends. */
    private static final List<String> NUMBER_TYPES = Arrays.asList(
            "ID_Number", "ID_Digit", "ID_Contains_PosMin", "ID_Scientific_Notation");

    ExpressionEditor() {}

    /**
     * With an activity the entry carries display markup; appendAndGetTokens passes null and gets
     * an empty markup string.
     */
    public static HistoryEntry appendAndRender(ArrayList<String> tokens, String previousResult, String typeId, String value, HistoryItem item, FragmentActivity act) {
        return append(tokens, previousResult, typeId, value, item, act);
    }

    public static HistoryEntry appendAndGetTokens(ArrayList<String> tokens, String previousResult, String typeId, String value, HistoryItem item) {
        return append(tokens, previousResult, typeId, value, item, null);
    }

    /**
     * Removes the last character of a number, the percent or sign tag, or else the last token.
     */
    public static HistoryEntry backspace(ArrayList<String> tokens, FragmentActivity act) {
        // The caller's list is never modified, so it can be kept as the previous state.
        ArrayList<String> list = new ArrayList<>(tokens);
        if (list.size() > 0) {
            int index = list.size() - 1;
            String last = list.get(index);
            String type = classifyToken(last)[0];
            // The percent tag goes first, so "5_Operation_Percent" becomes "5" and
            // ")_Operation_Percent" becomes ")".
            if (last.endsWith(PERCENT)) {
                list.set(index, last.substring(0, last.length() - PERCENT.length()));
            } else if (NUMBER_TYPES.contains(type)) {
                // One character is cut from the number with its sign toggle set aside:
                // "ID_PosMin_12" gives "ID_PosMin_1", and "ID_PosMin_5" leaves the bare toggle
                // "ID_PosMin_". "2E-" gives "2E", since scientific notation counts as a number
                // here.
                boolean negated = last.startsWith(POSMIN);
                String core = last.substring(negated ? POSMIN.length() : 0);
                core = core.substring(0, core.length() - 1);
                // A lone minus left of a negative number goes with its last digit.
                if (core.equals("-")) {
                    core = "";
                }
                String token = (negated ? POSMIN : "") + core;
                // The token can only be empty when it had no toggle, for example "7" or "-5".
                if (token.equals("")) {
                    list.remove(index);
                } else {
                    list.set(index, token);
                }
            } else if (last.startsWith(POSMIN) && !last.equals(POSMIN)) {
                // "-(" or a negated function or reference leaves its sign toggle.
                list.set(index, POSMIN);
            } else {
                // Operators, brackets, a bare sign toggle and any other token are removed as a
                // whole.
                list.remove(index);
            }
        }
        // Backspace never reports an error, so the error key is always "".
        return build(list, "", act);
    }

    public static HistoryEntry buildDisplay(ArrayList<String> tokens, FragmentActivity act) {
        return build(new ArrayList<>(tokens), "", act);
    }

    /**
     * Returns {typeId, errorKey} for a token; the error key is "" for a known token.
     */
    public static String[] classifyToken(String token) {
        String type;
        String error = "";

        // The order of the checks matters. Exact tokens come first, then the function, conversion
        // and exchange-rate markers found by substring, and only then the tag-stripping number
        // analysis.
        if (token.equals("")) {
            type = "ID_Blank";
        } else if (token.equals("+") || token.equals("-") || token.equals("*") || token.equals("/")) {
            type = "ID_Operation";
        } else if (token.equals(POSMIN)) {
            type = "ID_PosMin_";
        } else if (token.equals("(")) {
            type = "ID_Bracket_Left";
        } else if (token.equals("ID_PosMin_(")) {
            type = "ID_PosMin_(";
        } else if (token.equals(")")) {
            type = "ID_Bracket_Right";
        } else if (token.equals(")_Operation_Percent")) {
            type = ")_Operation_Percent";
        } else if (token.contains("#Scientific_")) {
            type = token.startsWith(POSMIN) ? "ID_SciFunc_Contains_PosMin" : "ID_Science_Function";
        } else if (token.contains("#Conversion_")) {
            type = "ID_Conversion";
        } else if (token.contains("#ExchRate_")) {
            type = "ID_Exchange_Rate";
        } else {
            // The sign and percent tags are peeled off and turned into a type suffix.
            // "ID_PosMin_3_Operation_Percent" gives core "3" and tags "_Contains_PosMin_Percent",
            // so the type is "ID_Contains_PosMin_Percent".
            boolean negated = token.startsWith(POSMIN);
            boolean percent = token.endsWith(PERCENT);
            String core = token.substring(negated ? POSMIN.length() : 0, token.length() - (percent ? PERCENT.length() : 0));
            String tags = negated && percent ? "_Contains_PosMin_Percent" : negated ? "_Contains_PosMin" : percent ? "_Contains_Percent" : "";

            // A reference keeps the tags in its type, for example "ID_Reference_Contains_Percent".
            if (core.contains("#SUBROUTINE_INCLUDED_") || core.contains("#VARIABLE_INCLUDED_") || core.startsWith("Math_Constant_")) {
                type = "ID_Reference" + tags;
                // CalculationProcessor reads the id in front of the name marker.
                if ((core.contains("#SUBROUTINE_INCLUDED_") && !core.contains("\u2329"))
                        || (core.contains("#VARIABLE_INCLUDED_") && !core.contains("\u2217"))) {
                    error = "error_mess_ref_not_found";
                }
            } else if (negated && core.startsWith("-")) {
                // A sign toggle on a negative number can't be negated by the parser.
                type = "";
                error = "error_mess_invalid_entry";
            } else if ((core.endsWith("E") && isNumber(core.substring(0, core.length() - 1)))
                    || (core.endsWith("E-") && isNumber(core.substring(0, core.length() - 2)))) {
                type = "ID_Scientific_Notation";
            } else if (isNumber(core)) {
                if (core.endsWith(".") && !percent) {
                    type = "ID_Digit";
                } else {
                    type = "ID" + (tags.equals("") ? "_Number" : tags);
                }
            } else if (percent) {
                type = "_Operation_Percent";
            } else {
                // An empty type is never in END_TYPES, OPEN_TYPES or NUMBER_TYPES, so an invalid
                // last token blocks every append that depends on the last token's class.
                type = "";
                error = "error_mess_invalid_entry";
            }
        }

        return new String[]{type, error};
    }

    /**
     * Applies one key to a copy of the tokens. On an error the copy is left as it was.
     */
    private static HistoryEntry append(ArrayList<String> tokens, String previousResult, String typeId, String value, HistoryItem item, FragmentActivity act) {
        ArrayList<String> list = new ArrayList<>(tokens);
        String error = "";

        // A key without a type ("N/A") changes nothing.
        if (typeId == null) {
            return build(list, error, act);
        }

        // Keys that act on a value in front of them start from the previous result when the
        // expression is empty.
        boolean needsValue = typeId.equals("ID_Operation")
                || (typeId.equals("_Operation_Percent") && value.equals(PERCENT))
                || (typeId.equals("ID_Scientific_Notation") && value.equals("ID_Scientific_Notation"))
                || value.contains("#Scientific_Power_(") || value.contains("#Scientific_Nth_Root_(");
        if (list.isEmpty() && needsValue && previousResult != null && !previousResult.equals("")) {
            list.add(previousResult);
        }

        int index = list.size() - 1;
        String last = index >= 0 ? list.get(index) : "";
        String lastType = classifyToken(last)[0];

        // Only the bare keys keep their own kind: ID_Digit with value ".", notation with value
        // "ID_Scientific_Notation", and percent with PERCENT. A digit key such as
        // ("ID_Digit","7"), or a tagged stored value, is treated as a whole number.
        String kind = typeId;
        if (typeId.equals("ID_Digit") && !value.equals(".")
                || typeId.equals("ID_Scientific_Notation") && !value.equals("ID_Scientific_Notation")
                || typeId.equals("_Operation_Percent") && !value.equals(PERCENT)
                || typeId.startsWith("ID_Contains_")) {
            // A whole value, e.g. the first token of a saved calculation.
            kind = "ID_Number";
        } else if (typeId.startsWith("ID_Reference")) {
            kind = "ID_Reference";
        } else if (typeId.equals("ID_SciFunc_Contains_PosMin")) {
            kind = "ID_Science_Function";
        } else if (typeId.equals("ID_PosMin_(")) {
            kind = "ID_Bracket_Left";
        } else if (typeId.equals(")_Operation_Percent")) {
            kind = "ID_Bracket_Right";
        }

        switch (kind) {
            case "ID_Number": {
                // Merging is tried first. "12" + "3" gives "123". A bare toggle "ID_PosMin_" + "4"
                // gives "ID_PosMin_4", which classifies as ID_Contains_PosMin and is in
                // NUMBER_TYPES. "2E" + "5" gives "2E5".
                String merged = last + value;
                String mergedType = classifyToken(merged)[0];
                if ((NUMBER_TYPES.contains(lastType) || lastType.equals("ID_PosMin_")) && NUMBER_TYPES.contains(mergedType)) {
                    list.set(index, merged);
                } else if (OPEN_TYPES.contains(lastType) && (NUMBER_TYPES.contains(classifyToken(value)[0]) || classifyToken(value)[0].startsWith("ID_Contains_"))) {
                    list.add(value);
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            }
            case "ID_Digit":
                // "12" becomes "12.". A second dot gives the multiple-digits error, and a dot
                // after an exponent is rejected.
                if (NUMBER_TYPES.contains(lastType) && !last.contains(".") && !last.contains("E")) {
                    list.set(index, last + ".");
                } else if (NUMBER_TYPES.contains(lastType) && last.contains(".")) {
                    error = "error_mess_multiple_digits";
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            case "ID_Operation": {
                String operator;
                // Key names map to operator characters. Any other value passes through unchanged
                // and is then rejected by the classifyToken check below.
                switch (value) {
                    case "Operation_Add":
                        operator = "+";
                        break;
                    case "Operation_Subtract":
                        operator = "-";
                        break;
                    case "Operation_Multiply":
                        operator = "*";
                        break;
                    case "Operation_Divide":
                        operator = "/";
                        break;
                    default:
                        operator = value;
                        break;
                }
                // An operator needs an operand end before it, so ["("] + "*" or ["+"] + "-" is
                // rejected.
                if (END_TYPES.contains(lastType) && classifyToken(operator)[0].equals("ID_Operation")) {
                    list.add(operator);
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            }
            // The sign key toggles. A second press right after removes the bare toggle, and after
            // an opening token it adds one that a following digit or "(" merges with.
            case "ID_PosMin_":
                if (lastType.equals("ID_PosMin_")) {
                    list.remove(index);
                } else if (OPEN_TYPES.contains(lastType)) {
                    list.add(POSMIN);
                } else if (lastType.equals("ID_Scientific_Notation")) {
                    // The sign of the exponent.
                    list.set(index, last.endsWith("E") ? last + "-" : last.substring(0, last.length() - 1));
                } else if (NUMBER_TYPES.contains(lastType) || lastType.startsWith("ID_Contains_") || lastType.startsWith("ID_Reference")) {
                    // "ID_PosMin_5" gives "5", "-5" (for example a negative previous result) gives
                    // "5", and "5" gives "ID_PosMin_5".
                    if (last.startsWith(POSMIN)) {
                        list.set(index, last.substring(POSMIN.length()));
                    } else if (last.startsWith("-")) {
                        list.set(index, last.substring(1));
                    } else {
                        list.set(index, POSMIN + last);
                    }
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            case "_Operation_Percent":
                // Percent applies only to untagged or sign-only values and ")". A token already
                // carrying a percent has a percent type and is refused, so percents never stack.
                // ")" becomes ")_Operation_Percent".
                if (lastType.equals("ID_Number") || lastType.equals("ID_Digit") || lastType.equals("ID_Contains_PosMin")
                        || lastType.equals("ID_Reference") || lastType.equals("ID_Reference_Contains_PosMin")
                        || lastType.equals("ID_Bracket_Right")) {
                    list.set(index, last + PERCENT);
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            case "ID_Bracket_Left":
                // After a bare sign toggle, "(" merges into "ID_PosMin_(", which classifyToken and
                // displayToken treat as a negated bracket.
                if (OPEN_TYPES.contains(lastType)) {
                    list.add(value);
                } else if (lastType.equals("ID_PosMin_") && value.equals("(")) {
                    list.set(index, POSMIN + value);
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            case "ID_Bracket_Right": {
                // Any token containing "(" counts as an opening, including functions and
                // "ID_PosMin_(". Example: ["(","2"] gives open 1, so ")" is accepted, while ["2"]
                // gives 0 and is rejected.
                int open = 0;
                for (String token : list) {
                    if (token.contains("(")) open++;
                    if (token.contains(")")) open--;
                }
                if (END_TYPES.contains(lastType) && open > 0) {
                    list.add(value);
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            }
            case "ID_Science_Function":
                // Power and nth root need an operand end before them, like operators, and
                // needsValue supplies the previous result when the list is empty. Other functions
                // start an operand or merge with a bare sign toggle, unless the function already
                // carries one.
                if (value.contains("#Scientific_Power_(") || value.contains("#Scientific_Nth_Root_(")) {
                    // Power and nth root take the value in front of them.
                    if (END_TYPES.contains(lastType)) {
                        list.add(value);
                    } else {
                        error = "error_mess_invalid_entry";
                    }
                } else if (OPEN_TYPES.contains(lastType)) {
                    list.add(value);
                } else if (lastType.equals("ID_PosMin_") && !value.startsWith(POSMIN)) {
                    list.set(index, POSMIN + value);
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            case "ID_Scientific_Notation":
                // "12" or "ID_PosMin_12" gains "E", but "12." (ID_Digit), percent values and
                // existing exponents cannot.
                if ((lastType.equals("ID_Number") || lastType.equals("ID_Contains_PosMin")) && !last.contains("E")) {
                    list.set(index, last + "E");
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            case "ID_Reference": {
                // A reference without its name mark is refused with classifyToken's error before
                // placement is checked.
                String refError = classifyToken(value)[1];
                if (!refError.equals("")) {
                    error = refError;
                } else if (OPEN_TYPES.contains(lastType)) {
                    list.add(value);
                } else if (lastType.equals("ID_PosMin_") && !value.startsWith(POSMIN)) {
                    list.set(index, POSMIN + value);
                } else if (value.contains("#SUBROUTINE_INCLUDED_")) {
                    error = "error_mess_insert_calc";
                } else if (value.contains("#VARIABLE_INCLUDED_")) {
                    error = "error_mess_insert_var";
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            }
            case "ID_Conversion":
            case "ID_Exchange_Rate": {
                String token = value;
                if (item != null) {
                    // The token is built as prefix + formula "@" note ">" detail "#" title ">"
                    // tag. displayToken later takes the part after the last "#" and splits it at
                    // the last ">" to show the title and tag symbols.
                    token = (kind.equals("ID_Conversion") ? "#Conversion_" : "#ExchRate_") + item.getFormula()
                            + "@" + item.getNote() + ">" + item.getDetail() + "#" + item.getTitle() + ">" + item.getTag();
                }
                // A conversion applies to the value it multiplies.
                if (last.equals("*")) {
                    list.add(token);
                } else {
                    error = "error_mess_invalid_entry";
                }
                break;
            }
            default:
                error = "error_mess_invalid_entry";
                break;
        }

        if (!error.equals("")) {
            // A fresh copy is needed because the list may already hold an inserted previous
            // result, which must be dropped on an error too.
            list = new ArrayList<>(tokens);
        }
        return build(list, error, act);
    }

    /**
     * Builds the entry: raw text joined by spaces, display markup joined by "~" (only with an
     * activity) and the number of unclosed brackets.
     */
    private static HistoryEntry build(ArrayList<String> list, String error, FragmentActivity act) {
        StringBuilder title = new StringBuilder();
        StringBuilder expression = new StringBuilder();
        // The bracket count uses the same contains-based rule as the ID_Bracket_Right case and is
        // clamped at 0. ["(","2","+","(","3",")"] gives 1.
        int open = 0;
        for (String token : list) {
            if (title.length() > 0) {
                title.append(" ");
                expression.append("~");
            }
            title.append(token);
            if (act != null) {
                expression.append(displayToken(token, act));
            }
            if (token.contains("(")) open++;
            if (token.contains(")")) open--;
        }
        if (act == null) {
            // The "~" separators were appended even without an activity, so the builder is reset
            // to keep the markup empty.
            expression = new StringBuilder();
        }
        return new HistoryEntry(list, Math.max(open, 0), title.toString(), expression.toString(), error);
    }

    /**
     * Display text of one token: names keep their markers (〈〉 calculations, ∗∗ variables, ⟨⟩
     * functions and conversions) so TextFormatter can colour them.
     */
    private static String displayToken(String token, FragmentActivity act) {
        switch (token) {
            // The sign toggle shows an ASCII "-", while subtraction shows U+2212, so the two stay
            // distinguishable in the display.
            case POSMIN:
                return "-";
            case "+":
                return "+";
            case "-":
                return "\u2212";
            case "*":
                return "\u00d7";
            case "/":
                return "\u00f7";
            default:
                break;
        }

        // The tags are stripped here and restored at the end as "-" and "%".
        // "ID_PosMin_5_Operation_Percent" displays as "-5%".
        boolean negated = token.startsWith(POSMIN);
        boolean percent = token.endsWith(PERCENT);
        String core = token.substring(negated ? POSMIN.length() : 0, token.length() - (percent ? PERCENT.length() : 0));
        String text;

        if (core.startsWith("#Scientific_")) {
            String label;
            switch (core) {
                case "#Scientific_Sine_(":
                    label = "sin";
                    break;
                case "#Scientific_Cosine_(":
                    label = "cos";
                    break;
                case "#Scientific_Tangent_(":
                    label = "tan";
                    break;
                case "#Scientific_Arcsine_(":
                    label = "sin!sup@-1!/sup@";
                    break;
                case "#Scientific_Arccosine_(":
                    label = "cos!sup@-1!/sup@";
                    break;
                case "#Scientific_Arctangent_(":
                    label = "tan!sup@-1!/sup@";
                    break;
                case "#Scientific_Square_Root_(":
                case "#Scientific_Nth_Root_(":
                    label = "\u221a";
                    break;
                case "#Scientific_Power_(":
                    label = "^";
                    break;
                case "#Scientific_E_Power_(":
                    label = "e^";
                    break;
                case "#Scientific_Log_10_(":
                    label = "log";
                    break;
                case "#Scientific_Log_Natural_(":
                    label = "ln";
                    break;
                default:
                    // An unlisted function shows its key name: "#Scientific_Foo_(" gives "Foo".
                    label = core.replace("#Scientific_", "").replace("_(", "");
                    break;
            }
            text = "\u27e8" + label + "\u27e9(";
        } else if (core.contains("#SUBROUTINE_INCLUDED_") && core.contains("\u2329")) {
            // The id prefix is cut off, so "#SUBROUTINE_INCLUDED_3〈Total〉" displays as "〈Total〉",
            // and a variable likewise from its ∗.
            text = core.substring(core.indexOf("\u2329"));
        } else if (core.contains("#VARIABLE_INCLUDED_") && core.contains("\u2217")) {
            text = core.substring(core.indexOf("\u2217"));
        } else if (core.equals("Math_Constant_Pi")) {
            text = "\u03c0";
        } else if (core.equals("Math_Constant_E")) {
            text = "e";
        } else if ((core.contains("#Conversion_") || core.contains("#ExchRate_")) && core.contains(">")) {
            // The unit (or currency) keys follow the last '#', separated by the last '>'.
            String units = core.substring(core.lastIndexOf("#") + 1);
            String suffix = core.contains("#Conversion_") ? "_symbol_main" : "_curr_abbr";
            text = "\u27e8" + unitSymbol(units.substring(0, units.lastIndexOf(">")), suffix, act) + "\u25b6"
                    + unitSymbol(units.substring(units.lastIndexOf(">") + 1), suffix, act) + "\u27e9";
        } else {
            text = core;
        }

        return (negated ? "-" : "") + text + (percent ? "%" : "");
    }

    private static String unitSymbol(String key, String suffix, FragmentActivity act) {
        // getIdentifier returns 0 when no such string resource exists; the key itself is then
        // shown.
        int id = act.getResources().getIdentifier(key + suffix, "string", act.getPackageName());
        return id != 0 ? act.getResources().getString(id) : key;
    }

    private static boolean isNumber(String text) {
        // Any exception counts as not a number. That includes the NumberFormatException thrown for
        // "", which classifyToken relies on for a bare percent.
        try {
            Double.parseDouble(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
