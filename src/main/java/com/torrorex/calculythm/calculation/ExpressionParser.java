/*
 * Reduces a calculator expression, given as a list of string tokens, to a result token or an error
 * key, where an empty key means success. evaluate rewrites each token (conversion and
 * exchange-rate factors, constants, negated and percent numbers), balances or rejects brackets,
 * and checks the sequence with validateTokens. A list without brackets goes straight to
 * evaluateFlat. Otherwise evaluateBrackets repeatedly cuts out the innermost pair, reduces it
 * through evaluateSublist and evaluateFlat, applies its function with applyFunction and puts the
 * value back. Pairs of values are combined by applyOperator in BigDecimal and functions in double,
 * and no state lives between calls.
 */
package com.torrorex.calculythm.calculation;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Parser and evaluator for calculator expressions given as token lists.
 *
 * <p>Errors are reported as message keys (e.g. "error_mess_div_by_zero");
 * an empty error string means success.
 */
public class ExpressionParser {

    /** Fixed result scale for BigDecimal operations. */
    private static final int SCALE = 200;

    /** Rounding mode used together with {@link #SCALE}. */
    private static final int ROUNDING = BigDecimal.ROUND_HALF_UP;

    /**
     * Holds no state: every method works only on its arguments and locals, so one instance can
     * serve any number of evaluate calls.
     */
    ExpressionParser() {}

    /**
     * Tokens and error key of an evaluation.
     */
    public static class ParseResult {
        /**
         * Copy made in the constructor; getTokens hands out this list itself, so a caller that
         * changes it changes the result.
         */
        final ArrayList<String> tokens;
        /**
         * Error key; the empty string means the tokens hold a valid result.
         */
        final String error;

        /**
         * Copies the given list, so later changes to the caller's list, which evaluateBrackets
         * makes in place, do not reach the result.
         */
        ParseResult(ArrayList<String> tokens, String error) {
            this.tokens = new ArrayList<String>(tokens);
            this.error = error;
        }

        public String getError() { return error; }
        public ArrayList<String> getTokens() { return tokens; }
    }

    /**
     * A function that is applied to the result of a bracket group.
     */
    private static class FunctionToken {
        /**
         * One of the twelve function keys accepted by parseFunction, or "" for a plain bracket
         * that only carries a sign or a percent.
         */
        final String name;
        /**
         * Set when the opening bracket carried the ID_PosMin_ marker; applyFunction then
         * multiplies the result by -1.
         */
        final boolean negated;
        /**
         * Set when the closing bracket carried _Operation_Percent; applyFunction then multiplies
         * the result by 0.01.
         */
        final boolean percent;
        /** Value in front of the function, used by power and nth root. */
        final String prefix;

        /**
         * parseFunction always passes an empty prefix; evaluateBrackets rebuilds the token with
         * the value in front of the bracket for power and nth root.
         */
        FunctionToken(String name, boolean negated, boolean percent, String prefix) {
            this.name = name;
            this.negated = negated;
            this.percent = percent;
            this.prefix = prefix;
        }
    }

    /**
     * Evaluate an expression token list.
     *
     * @param tokens      the source token list
     * @param autoBrackets true = unbalanced brackets are corrected automatically; false = they are an error
     * @param angScale    angle mode for trigonometric functions ("DEG_Key", "GRAD_Key", otherwise radians)
     */
    ParseResult evaluate(ArrayList<String> tokens, boolean autoBrackets, String angScale) {
        // Work on a defensive copy.
        final ArrayList<String> outer = new ArrayList<String>(tokens);

        // Bound of the rewrite loop; setting lastIter to it is how a failure stops the loop, since
        // lastIter++ then moves past it.
        int lastIdx = outer.size();
        // First error found; once set, later rewrites are skipped and tokens are no longer written
        // back.
        String funcErr = "";
        // Counts tokens that contain "(" or ")", not characters; a token such as
        // "#Scientific_Sine_(" counts as one opening bracket.
        int brCounter = 0;
        int closBrCounter = 0;
        // Decides at the end between evaluateBrackets and evaluateFlat; set as soon as any token
        // contains a bracket.
        boolean isBracket = false;

        for (int lastIter = 0; lastIter < lastIdx; lastIter++) {
            String letter = outer.get(lastIter);
            // The token is read as "#Conversion_<category>@<a>><b>#...": the category sits before
            // "@", the two numbers between "@" and the last "#", and applyOperator reads units
            // after that last "#".
            if (letter.contains("#Conversion_") && funcErr.equals("")) {
                String category = letter.substring(0, letter.indexOf("@")).replace("#Conversion_", "");
                String numValue = letter.substring(letter.indexOf("@") + 1, letter.lastIndexOf("#"));
                // Table-backed conversions remain tokens; all others become their factor.
                if (!category.equals("table_fuel_consumption") && !category.equals("table_temperature")) {
                    try {
                        String stringNumber = numValue.substring(0, numValue.indexOf(">"));
                        BigDecimal baseNumber = new BigDecimal(stringNumber);
                        String divider = numValue.substring(numValue.indexOf(">") + 1);
                        // Division keeps SCALE places, half up: "1>3" gives 0.333… cut at 200
                        // places; stripTrailingZeros and toPlainString then turn "1000>1" into
                        // "1000" rather than "1E+3".
                        letter = baseNumber.divide(new BigDecimal(divider), SCALE, ROUNDING)
                                .stripTrailingZeros().toPlainString();
                    } catch (Exception ex) {
                        // Any failure, such as a missing "@" or ">", text that is not a number, or
                        // a zero divisor, ends the loop with the conversion error key.
                        lastIter = lastIdx;
                        funcErr = "error_mess_parser_fail_init_conv";
                    }
                }
            }
            if (letter.contains("#ExchRate_") && funcErr.equals("")) {
                String ratePair = letter.substring(letter.indexOf("@") + 1, letter.lastIndexOf("#"));
                try {
                    // Rates are units per euro, so the factor is toRate/fromRate: 1>1.1133 (EUR to
                    // USD) gives 1.1133.
                    String stringNumber = ratePair.substring(0, ratePair.indexOf(">"));
                    BigDecimal baseNumber = new BigDecimal(stringNumber);
                    String divider = ratePair.substring(ratePair.indexOf(">") + 1);
                    letter = new BigDecimal(divider).divide(baseNumber, SCALE, ROUNDING)
                            .stripTrailingZeros().toPlainString();
                } catch (Exception ex) {
                    // A zero or unreadable rate throws and ends the loop with the same error key
                    // as a failed conversion.
                    lastIter = lastIdx;
                    funcErr = "error_mess_parser_fail_init_conv";
                }
            }
            // Done before the PosMin step, so a token such as "ID_PosMin_Math_Constant_Pi" is
            // already "ID_PosMin_3.141592653589793" when it is negated below.
            if (letter.contains("Math_Constant_E")) {
                letter = letter.replace("Math_Constant_E", Double.toString(Math.E));
            }
            if (letter.contains("Math_Constant_Pi")) {
                letter = letter.replace("Math_Constant_Pi", Double.toString(Math.PI));
            }

            // PosMin: if token has PosMin_ and it's not just the "(" prefix.
            if (letter.contains("ID_PosMin_")
                    && !letter.equals("ID_PosMin_(")
                    && !letter.contains("#Scientific_")
                    && funcErr.equals("")) {
                // The marker is removed and any percent suffix split off so only the number is
                // parsed, then put back for the percent step: "ID_PosMin_50_Operation_Percent"
                // becomes "-50_Operation_Percent" and then "-0.5".
                String noPosKey = letter.replace("ID_PosMin_", "");
                boolean isPercent = false;
                if (noPosKey.contains("_Operation_Percent")) {
                    isPercent = true;
                    noPosKey = noPosKey.replace("_Operation_Percent", "");
                }
                try {
                    // Validate it's a number, then negate.
                    Double.parseDouble(noPosKey);
                    // The sign is added as text, so the number keeps its written form: "2.50"
                    // gives "-2.50".
                    noPosKey = "-" + noPosKey;
                } catch (Exception ex) {
                    // The negated bracket "ID_PosMin_(" and scientific tokens were excluded above;
                    // any other non-number here fails the whole evaluation.
                    funcErr = "error_mess_parser_fail_conv_posmin";
                    lastIter = lastIdx;
                }
                if (isPercent) {
                    noPosKey += "_Operation_Percent";
                }
                if (funcErr.equals("")) {
                    letter = noPosKey;
                }
            }

            // Percent on a number.
            if (letter.contains("_Operation_Percent")
                    && !letter.equals(")_Operation_Percent")
                    && funcErr.equals("")) {
                // The exact token ")_Operation_Percent" is skipped so evaluateBrackets can read it
                // as a percent closer; here "12.5_Operation_Percent" becomes 12.5 × 0.01 =
                // "0.125".
                String bigDecimalVal = letter.replace("_Operation_Percent", "");
                try {
                    BigDecimal decNum = new BigDecimal(bigDecimalVal);
                    letter = decNum.multiply(new BigDecimal("0.01"))
                            .setScale(SCALE, ROUNDING).stripTrailingZeros().toPlainString();
                } catch (Exception ex) {
                    // Not a number: the token stays as it is.
                }
            }

            // Track brackets.
            if (letter.contains("(")) {
                // Counted on the rewritten token; the bracket-count block below is skipped once
                // funcErr is set.
                brCounter++;
                isBracket = true;
            }
            if (letter.contains(")")) {
                closBrCounter++;
                isBracket = true;
            }

            // Writes back only while no error exists, so the failing token is left unchanged.
            if (funcErr.equals("")) {
                outer.set(lastIter, letter);
            }
        }

        // === Handle differing counts of open and closed brackets ===
        if (brCounter - closBrCounter != 0 && funcErr.equals("")) {
            // Surplus of opening brackets; counts of 3 and 1 mean two closers are missing.
            if (brCounter - closBrCounter > 0) {
                if (autoBrackets) {
                    // More "(" than ")": append missing ")" tokens.
                    String lastToken = outer.get(outer.size() - 1);
                    // classifyToken is read here as giving the token type at index 0 and an error
                    // key at index 1; that error key replaces funcErr.
                    String[] lastTknResult = ExpressionEditor.classifyToken(lastToken);
                    String lastTknType = lastTknResult[0];
                    funcErr = lastTknResult[1];
                    // Only the listed types of last token get the missing closers appended; any
                    // other type gives error_mess_calc_not_possible.
                    switch (lastTknType) {
                        case "_Operation_Percent":
                        case "ID_Bracket_Right":
                        case "ID_Conversion":
                        case "ID_Exchange_Rate":
                        case "ID_Digit":
                        case "ID_Reference":
                        case "ID_Reference_Contains_Percent":
                        case "ID_Reference_Contains_PosMin":
                        case "ID_Reference_Contains_PosMin_Percent":
                        case "ID_Number":
                        case "ID_PosMin_":
                        case "ID_Contains_PosMin":
                        case "ID_Contains_Percent":
                        case "ID_Contains_PosMin_Percent":
                        case ")_Operation_Percent":
                            if (lastTknType.equals("ID_Digit")) {
                                // Every "." is removed from a last ID_Digit token, so a trailing
                                // point such as "7." becomes "7" before the closers follow.
                                String extractStr = lastToken.replace(".", "");
                                outer.set(outer.size() - 1, extractStr);
                            }
                            // Appends brCounter - closBrCounter plain ")" tokens at the end; two
                            // surplus openers gain two closers.
                            for (int i = 0; i < brCounter - closBrCounter; i++) {
                                outer.add(")");
                            }
                            break;
                        default:
                            funcErr = "error_mess_calc_not_possible";
                            break;
                    }
                    // Marks the counts as balanced without updating closBrCounter, so validation
                    // below can run; an error key from the classifier still blocks it.
                    brCounter = closBrCounter;
                } else {
                    funcErr = "error_mess_closing_brackets";
                }
            } else if (brCounter < closBrCounter) {
                if (autoBrackets) {
                    // More ")" than "(": drop extraneous ")" tokens from the tail.
                    for (int i = outer.size() - 1; i > -1; i--) {
                        if (outer.get(i).equals(")")
                                && brCounter - closBrCounter != 0) {
                            outer.remove(i);
                            brCounter++;
                        }
                        if (brCounter - closBrCounter == 0) {
                            // Setting i to 0 lets the loop's i-- end the walk once the counts are
                            // balanced.
                            i = 0;
                        }
                    }
                } else {
                    funcErr = "error_mess_closing_brackets";
                }
            }
        }

        // === Verify expression by type ===
        ArrayList<String> arResult;
        // Validation runs only on balanced counts with no error; otherwise arResult stays empty
        // and is never evaluated.
        if (funcErr.equals("") && brCounter - closBrCounter == 0) {
            // validateTokens also strips blank tokens from outer itself.
            ParseResult validated = validateTokens(outer);
            arResult = new ArrayList<String>(validated.tokens);
            funcErr = validated.error;
        } else {
            arResult = new ArrayList<String>();
            if (funcErr.equals("")) {
                funcErr = "error_mess_uneven_brackets";
            }
        }

        // Evaluate flat if no brackets are present
        String resultErr = "error_mess_calc_not_possible";
        ParseResult result;
        // A list with no bracket tokens at all skips bracket handling; evaluateFlat then has no
        // function to apply.
        if (funcErr.equals("") && isBracket == false) {
            result = evaluateFlat(arResult, null, angScale);
            resultErr = result.error;
        } else if (funcErr.equals("") && isBracket == true) {
            result = evaluateBrackets(arResult, angScale);
            resultErr = result.error;
        } else {
            // An earlier error key wins over the generic error_mess_calc_not_possible.
            if (!funcErr.equals("")) {
                resultErr = funcErr;
            }
            result = new ParseResult(tokens, resultErr);
        }

        // Return equation
        if (resultErr.equals("")) {
            return new ParseResult(result.tokens, result.error);
        }
        return new ParseResult(tokens, resultErr);
    }

    /**
     * Flat evaluator: no parentheses, tokens separated by multiplication/division/addition/subtraction.
     * Precedence: * and / before + and -, with positional tie-breaking.
     * A leading or trailing token that is not a number (a trailing conversion excepted) is left aside.
     */
    private ParseResult evaluateFlat(ArrayList<String> tokens,
                                     FunctionToken functionIn,
                                     String angScale) {
        // Whether the first token parses as a double; a non-number is set aside before reduction
        // and put back in front of the result.
        boolean isNumber = false;
        // Same for the last token, except that a conversion token counts as a number, so a
        // trailing "value * conversion" stays in play for applyOperator.
        boolean isNumberCheck = true;

        // Evaluate the first entry
        try {
            Double.parseDouble(tokens.get(0));
            isNumber = true;
        } catch (Exception e) {
            isNumber = false;
        }

        // Evaluate the last entry
        String lastEntry = tokens.get(tokens.size() - 1);
        try {
            Double.parseDouble(lastEntry);
            isNumberCheck = true;
        } catch (Exception e) {
            isNumberCheck = lastEntry.contains("#Conversion_");
        }

        // Working copy; the input list is read again only for the set-aside ends and its size.
        ArrayList<String> arList = new ArrayList<>(tokens);

        // Set aside a leading non-number
        if (!isNumber) {
            arList.remove(0);
        }

        // Set aside a trailing non-number
        if (!isNumberCheck) {
            arList.remove(arList.size() - 1);
        }

        String operator = "";
        // Loop bound, reset to the current size after each operation.
        int lastYield = arList.size();
        // Error key of the latest validation or operation; it is also the key this method returns.
        String slapOn = "";

        // Main evaluation loop: one operation per pass, restarting while tokens remain
        for (int paramCount = 0; paramCount < lastYield; paramCount++) {
            // Returns a copy with blank tokens removed, plus the sequence check's error key.
            ParseResult vTokens = validateTokens(arList);
            arList = vTokens.tokens;
            slapOn = vTokens.error;

            // Identify operator indices
            ArrayList<Integer> mulPlusDivKey = findOperatorIndices(arList);
            int opeIndexMul = mulPlusDivKey.get(0);
            int opeIndexDiv = mulPlusDivKey.get(1);
            int opeIndexPlus = mulPlusDivKey.get(2);
            int opeIndexMin = mulPlusDivKey.get(3);
            int opeIndex;

            // Multiplication and division first
            if (opeIndexMul + opeIndexDiv > -1) {
                if (opeIndexMul != -1 && opeIndexDiv != -1) {
                    // The two indices differ, so this picks the leftmost: in 8 / 2 * 3 division at
                    // 1 beats multiplication at 3, giving 4 * 3 and then 12.
                    if (opeIndexMul >= opeIndexDiv) {
                        operator = "Operation_Divide";
                        opeIndex = opeIndexDiv;
                    } else {
                        operator = "Operation_Multiply";
                        opeIndex = opeIndexMul;
                    }
                } else if (opeIndexMul != -1 && opeIndexDiv == -1) {
                    operator = "Operation_Multiply";
                    opeIndex = opeIndexMul;
                } else if (opeIndexMul == -1 && opeIndexDiv != -1) {
                    operator = "Operation_Divide";
                    opeIndex = opeIndexDiv;
                } else {
                    opeIndex = -1;
                    operator = "";
                }
            }
            // Then addition and subtraction
            else if (opeIndexPlus + opeIndexMin > -1) {
                if (opeIndexPlus != -1 && opeIndexMin != -1) {
                    // Again the leftmost wins: 5 - 2 + 1 subtracts first to 3, then adds to 4.
                    if (opeIndexPlus >= opeIndexMin) {
                        operator = "Operation_Subtract";
                        opeIndex = opeIndexMin;
                    } else {
                        operator = "Operation_Add";
                        opeIndex = opeIndexPlus;
                    }
                } else if (opeIndexPlus != -1 && opeIndexMin == -1) {
                    operator = "Operation_Add";
                    opeIndex = opeIndexPlus;
                } else if (opeIndexPlus == -1 && opeIndexMin != -1) {
                    operator = "Operation_Subtract";
                    opeIndex = opeIndexMin;
                } else {
                    opeIndex = -1;
                    operator = "";
                }
            } else {
                opeIndex = -1;
                operator = "";
            }

            // Check validity of operator position
            if (opeIndex > 0 && opeIndex != arList.size() - 1) {
                int pLessOne = opeIndex - 1;
                String p1 = arList.get(pLessOne);
                int pOneMore = opeIndex + 1;
                // applyOperator parses the left value with BigDecimal, so it must be numeric text;
                // the right value may be a table conversion token after "*".
                String[] secondCalcRes = applyOperator(p1, operator, arList.get(pOneMore));
                String secondCalcProc = secondCalcRes[0];
                slapOn = secondCalcRes[1];
                if (slapOn.equals("")) {
                    // The result replaces the left operand, and the right operand is removed
                    // before the operator so opeIndex still points at the operator: [6, /, 3]
                    // becomes [2].
                    arList.set(pLessOne, secondCalcProc);
                    arList.remove(pOneMore);
                    arList.remove(opeIndex);
                }

                lastYield = arList.size();
                // Resetting to 0 restarts the scan while two or more tokens remain; the loop's
                // paramCount++ then makes it 1, still below lastYield.
                if (slapOn.equals("") && lastYield >= 2) {
                    paramCount = 0;
                } else {
                    paramCount = lastYield;
                }
            } else {
                // A single value is already the result.
                if (slapOn.equals("") && tokens.size() != 1) {
                    slapOn = "error_mess_invalid_oper_pos";
                }
                paramCount = lastYield;
            }
        }

        // Reassemble the final arList
        ArrayList<String> dNum = new ArrayList<>();
        // Set-aside ends are put back around the reduced tokens, so a trailing non-number comes
        // after the value.
        if (!isNumber) {
            dNum.add(tokens.get(0));
        }
        dNum.addAll(arList);
        if (!isNumberCheck) {
            dNum.add(tokens.get(tokens.size() - 1));
        }

        // Apply the function of the enclosing bracket group
        if (functionIn != null && dNum.size() == 1 && slapOn.equals("")) {
            String[] firstCalcRes = applyFunction(functionIn, dNum, angScale);
            String calcProcStr = firstCalcRes[0];
            slapOn = firstCalcRes[1];
            if (slapOn.equals("")) {
                dNum.set(0, calcProcStr);
            }
        } else if ((functionIn != null && dNum.size() != 1 || !slapOn.equals(""))
                && slapOn.equals("")) {
            slapOn = "error_mess_trans_mult_results";
        }

        return new ParseResult(dNum, slapOn);
    }

    /**
     * Evaluate expression with parentheses.
     * Evaluates from innermost to outermost brackets, then the remaining flat expression.
     */
    private ParseResult evaluateBrackets(ArrayList<String> tokens, String angScale) {
        ParseResult recParseEquation;
        // Loop bound; each pass resolves one pair and removes at least its closer, so the pairs
        // never outnumber the initial size.
        int brCount = tokens.size();
        String funcRet = "";

        // Each pass takes the innermost pair, reduces the tokens inside it and puts the value at
        // the opening bracket's place. Example: [2, *, (, 3, +, 4, )] becomes [2, *, 7] after one
        // pass, and the flat step below gives 14.
        for (int reCounter = 0; reCounter < brCount; reCounter++) {
            // Identify the innermost bracket pair
            int[] res = findInnermostBrackets(tokens);
            int firstIdx = res[0];
            int firstIdxCl = res[1];

            // When no bracket is left, the pass goes straight to the break below.
            if (firstIdx != -1 || firstIdxCl != -1) {
                // Sanity check for bracket positions
                if (!((firstIdx == -1 && firstIdxCl > -1) || (firstIdx > -1 && firstIdxCl == -1))
                        && funcRet.equals("")) {
                    ArrayList<String> recTokens = new ArrayList<>();

                    // Parse function description
                    FunctionToken parsedEntry = parseFunction(tokens.get(firstIdx), tokens.get(firstIdxCl));

                    // Power and nth root use the value in front of them
                    String secondline = "";
                    // The token before the opening bracket is the base for power and the root
                    // degree for nth root; with the bracket at index 0 the prefix stays "", and
                    // applyFunction reports it as not a number.
                    if ((parsedEntry.name.equals("#Scientific_Nth_Root_(")
                            || parsedEntry.name.equals("#Scientific_Power_(")) && firstIdx > 0) {
                        secondline = tokens.get(firstIdx - 1);
                    }

                    // A plain bracket carries no function
                    FunctionToken removedEntry;
                    // null tells evaluateSublist and evaluateFlat that no function is pending.
                    if (parsedEntry.name.equals("") && !parsedEntry.negated && !parsedEntry.percent) {
                        removedEntry = null;
                    } else {
                        removedEntry = new FunctionToken(parsedEntry.name, parsedEntry.negated,
                                parsedEntry.percent, secondline);
                    }

                    // Add the following bracket-enclosed tokens as sublist
                    int firstIdxPlusOne = firstIdx + 1;
                    // Copies the tokens between the brackets, both brackets excluded.
                    for (int i = firstIdxPlusOne; i < firstIdxCl; i++) {
                        recTokens.add(tokens.get(i));
                    }
                    // Remove the enclosed entries and the closing bracket from the main tokens list
                    for (int counter = firstIdxPlusOne; counter < firstIdxCl + 1; counter++) {
                        tokens.remove(firstIdxPlusOne);
                    }

                    // Evaluate the bracketed sub-list
                    ParseResult recursiveResults = evaluateSublist(recTokens, removedEntry, angScale);
                    ArrayList<String> resultTokens = recursiveResults.tokens;
                    funcRet = recursiveResults.error;

                    if (resultTokens.size() == 1 && funcRet.equals("")) {
                        // A single value replaces the opening bracket token, so the whole pair
                        // collapses to one token.
                        tokens.set(firstIdx, resultTokens.get(0));
                        // Power and nth root consume the value in front of them.
                        if ((parsedEntry.name.equals("#Scientific_Nth_Root_(")
                                || parsedEntry.name.equals("#Scientific_Power_("))
                                && tokens.size() > 1) {
                            // The prefix was consumed by the function: 2 #Scientific_Power_( 3 )
                            // becomes [2, 8], and dropping the 2 leaves [8].
                            tokens.remove(firstIdx - 1);
                        }
                        // Skips the break below so the next pair is looked for.
                        continue;
                    }
                    // More than one token came back without an error.
                    if (funcRet.equals("")) {
                        funcRet = "error_mess_incons_results";
                    }
                } else if (funcRet.equals("")) {
                    funcRet = "error_mess_general_error";
                }
            }
            // Reached when no pair remains or a pass failed; setting the counter to the bound ends
            // the loop.
            reCounter = brCount;  // Break
        }

        // Checked again because the loop may stop early on an error with brackets still in place.
        int[] res = findInnermostBrackets(tokens);
        int firstIdx = res[0];
        int firstIdxCl = res[1];

        // Evaluate what remains once all brackets are resolved
        if ((firstIdx == -1) && (firstIdxCl == -1) && funcRet.equals("") && tokens.size() > 1) {
            recParseEquation = validateTokens(tokens);
            ArrayList<String> intCompValue = new ArrayList<>(recParseEquation.tokens);
            funcRet = recParseEquation.error;
            if (funcRet.equals("")) {
                recParseEquation = evaluateFlat(intCompValue, null, angScale);
                return recParseEquation;
            } else {
                if (funcRet.equals("")) {
                    funcRet = "error_mess_calc_nested_failed";
                }
                recParseEquation = new ParseResult(intCompValue, funcRet);
            }
        } else if (firstIdx == -1 && firstIdxCl == -1 && funcRet.equals("") && tokens.size() == 1) {
            recParseEquation = new ParseResult(tokens, funcRet);
        } else {
            // Brackets remaining without an earlier error give error_mess_calc_remaining_brckts.
            if (funcRet.equals("")) {
                funcRet = "error_mess_calc_remaining_brckts";
            }
            recParseEquation = new ParseResult(tokens, funcRet);
        }

        return recParseEquation;
    }

    /**
     * Find the innermost bracket pair in the token list.
     * Scans from left to right for the first closing bracket, then scans backward for its matching open bracket.
     */
    private int[] findInnermostBrackets(ArrayList<String> tokens) {
        int brCount = tokens.size();
        int firstIdx = -1;
        int firstIdxCl = -1;

        // Find first closing bracket
        for (int i = 0; i < brCount; i++) {
            // Tokens match by containment, so a closer with a suffix such as ")_Operation_Percent"
            // is found too.
            if (tokens.get(i).contains(")")) {
                firstIdxCl = i;
                i = brCount;  // Break
            }
        }

        // Find matching opening bracket (scan backward from closing bracket)
        for (int i = firstIdxCl; i > -1; i--) {
            if (tokens.get(i).contains("(")) {
                firstIdx = i;
                i = -1;  // Break
            }
        }

        // Either index is -1 when not found; for [(, (, 1, ), )] the result is {1, 3}.
        return new int[]{firstIdx, firstIdxCl};
    }

    /**
     * Evaluate a bracketed sublist.
     * Handles the single-token case (just function application) or evaluates it with evaluateFlat().
     */
    private ParseResult evaluateSublist(ArrayList<String> recTokens, FunctionToken removedEntry, String angScale) {
        ArrayList<String> recTokens1 = recTokens;
        FunctionToken removedEntry1 = removedEntry;

        ParseResult recursiveResults;

        // Nothing to calculate — empty sublist
        if (recTokens1.size() == 0) {
            recursiveResults = new ParseResult(recTokens1, "error_mess_no_calc_present");
        }
        // Only a single result — apply function if pending
        else if (recTokens1.size() == 1) {
            // A single token must parse as a double, even with no function pending, or the result
            // is error_mess_no_result_present.
            String recTknError = "error_mess_no_result_present";
            try {
                Double.parseDouble(recTokens1.get(0));
                recTknError = "";
            } catch (Exception e) {
            }
            // Apply function like square root
            if (removedEntry1 != null && recTknError.equals("")) {
                String[] funcCalcRes = applyFunction(removedEntry1, recTokens1, angScale);
                String calcProcStr = funcCalcRes[0];
                recTknError = funcCalcRes[1];
                if (recTknError.equals("")) {
                    // The function result overwrites the token inside the sublist, which
                    // evaluateBrackets created for this call.
                    recTokens1.set(0, calcProcStr);
                }
            }
            recursiveResults = new ParseResult(recTokens1, recTknError);
        }
        // Multiple tokens
        else {
            // Several tokens: evaluateFlat reduces them and then applies the function itself.
            recursiveResults = evaluateFlat(recTokens1, removedEntry1, angScale);
        }

        return recursiveResults;
    }

    /**
     * Find indices of the 4 operators (multiply, divide, add, subtract).
     * Returns -1 for operators not found; the scan stops at the first multiplication.
     */
    private ArrayList<Integer> findOperatorIndices(ArrayList<String> tokens) {
        // Flags keep only the first occurrence of each operator.
        boolean oMul = false;
        boolean oDiv = false;
        boolean oPlu = false;
        boolean oMin = false;
        int opeIndexMul = -1;
        int opeIndexDiv = -1;
        int opeIndexPlus = -1;
        int opeIndexMin = -1;
        int arSze = tokens.size();

        // Tokens must equal the operator exactly.
        for (int counter = 0; counter < arSze; counter++) {
            String operKey = tokens.get(counter);
            if (operKey.equals("*") && oMul == false) {
                opeIndexMul = counter;
                oMul = true;
                // Ends the scan at the first "*", so a "/", "+" or "-" after it is reported as -1;
                // a later "/" would lose to that "*" in evaluateFlat's leftmost choice anyway.
                counter = arSze;  // Break outer loop
            }
            if (operKey.equals("/") && oDiv == false) {
                opeIndexDiv = counter;
                oDiv = true;
            }
            if (operKey.equals("+") && oPlu == false) {
                opeIndexPlus = counter;
                oPlu = true;
            }
            if (operKey.equals("-") && oMin == false) {
                opeIndexMin = counter;
                oMin = true;
            }
        }

        // Fixed order: multiply, divide, add, subtract.
        ArrayList<Integer> indices = new ArrayList<>();
        indices.add(opeIndexMul);
        indices.add(opeIndexDiv);
        indices.add(opeIndexPlus);
        indices.add(opeIndexMin);
        return indices;
    }

    /**
     * Extract a function name (with sign/percent modifiers) from an opening and a closing bracket token.
     * Detects function key (e.g. "#Scientific_Sine_("), negation, and percent suffix.
     */
    private FunctionToken parseFunction(String firstPreBracket, String closToken) {
        boolean detPosMin = false;
        boolean detPercent = false;
        String funcEnt = "";
        String firstEntry = firstPreBracket;

        // Negation on the opening bracket
        if (firstEntry.contains("ID_PosMin_")) {
            // The negation marker is stripped first, so a negated function such as
            // "ID_PosMin_#Scientific_Sine_(" still matches its key below.
            firstEntry = firstEntry.replace("ID_PosMin_", "");
            detPosMin = true;
        }

        // Percent on the closing bracket
        if (closToken.contains("_Operation_Percent")) {
            detPercent = true;
        }

        // Only known functions are kept
        switch (firstEntry) {
            case "#Scientific_Arccosine_(":
            case "#Scientific_Arcsine_(":
            case "#Scientific_Arctangent_(":
            case "#Scientific_Cosine_(":
            case "#Scientific_E_Power_(":
            case "#Scientific_Log_10_(":
            case "#Scientific_Log_Natural_(":
            case "#Scientific_Nth_Root_(":
            case "#Scientific_Power_(":
            case "#Scientific_Sine_(":
            case "#Scientific_Square_Root_(":
            case "#Scientific_Tangent_(":
                funcEnt = firstEntry;
                break;
            default:
                funcEnt = "";
                break;
        }

        // Prefix left empty; evaluateBrackets supplies it.
        return new FunctionToken(funcEnt, detPosMin, detPercent, "");
    }

    /**
     * Apply a parsed function to the single value of a token list.
     * Handles trig, log, sqrt, nth root, power, exp, and the PosMin and Percent modifiers.
     * Returns the result (empty on error) and the error key.
     */
    private String[] applyFunction(FunctionToken functionEntry, ArrayList<String> tokens, String angScale) {
        // Error key until a number is read; the steps below clear it only when every value they
        // need parses.
        String recTknError = "error_mess_convert_input_no_nr";
        // Result text; a plain sign or percent bracket works on the token as written, because only
        // the function step reformats it.
        String calcProcStr = tokens.get(0);
        // Value before the bracket for power and nth root, "" for every other function.
        String funcEnt = functionEntry.prefix;

        // If not a number then set the number to 0 and keep the error
        String parseError = "error_mess_convert_input_no_nr";
        double recTknCalcProc;
        try {
            recTknCalcProc = Double.parseDouble(calcProcStr);
            parseError = "";
        } catch (Exception e) {
            recTknCalcProc = 0.0;
        }

        String idFiller = "";
        if (!functionEntry.name.equals("")) {
            idFiller = functionEntry.name;
        }

        // Power and nth root also need the value in front of the brackets
        double recTkn2;
        // Reads as: no power or nth root, or the value is not a number, so the value's own parse
        // decides. Otherwise a prefix that is not a number keeps the error key, as with a power
        // bracket at index 0 whose prefix is "".
        if (!idFiller.equals("#Scientific_Nth_Root_(") && !idFiller.equals("#Scientific_Power_(")
                || !parseError.equals("")) {
            recTknError = parseError;
            recTkn2 = 0.0;
        } else {
            try {
                recTkn2 = Double.parseDouble(funcEnt);
                recTknError = parseError;
            } catch (Exception e) {
                recTkn2 = 0.0;
            }
        }

        // The function step runs only for a named function with readable inputs; a plain negated
        // or percent bracket goes straight to the modifiers.
        if (recTknError.equals("") && !idFiller.equals("")) {
            // Trigonometric input in degrees or gradians is converted to radians
            switch (idFiller) {
                case "#Scientific_Sine_(":
                case "#Scientific_Cosine_(":
                case "#Scientific_Tangent_(":
                    // The input is converted to radians at BigDecimal precision and then back to
                    // double: 90 in DEG_Key times π/180 gives about 1.5707963, whose sine is about
                    // 1.
                    if (angScale.equals("DEG_Key")) {
                        BigDecimal factor = new BigDecimal(Math.PI).divide(new BigDecimal("180"), SCALE, ROUNDING);
                        recTknCalcProc = Double.parseDouble(new BigDecimal(calcProcStr).multiply(factor)
                                .setScale(SCALE, ROUNDING).toPlainString());
                    }
                    // Gradians: 100 times π/200 gives about π/2. Any other angScale leaves the
                    // value in radians.
                    if (angScale.equals("GRAD_Key")) {
                        BigDecimal factor = new BigDecimal(Math.PI).divide(new BigDecimal("200"), SCALE, ROUNDING);
                        recTknCalcProc = Double.parseDouble(new BigDecimal(calcProcStr).multiply(factor)
                                .setScale(SCALE, ROUNDING).toPlainString());
                    }
                    break;
                default:
                    break;
            }

            int fillSwitch;
            // Maps the key to a case number for the switch below; an unknown key gives -1 and then
            // error_mess_oper_unsupported.
            switch (idFiller) {
                case "#Scientific_Power_(":
                    fillSwitch = 0;
                    break;
                case "#Scientific_Square_Root_(":
                    fillSwitch = 1;
                    break;
                case "#Scientific_Nth_Root_(":
                    fillSwitch = 2;
                    break;
                case "#Scientific_E_Power_(":
                    fillSwitch = 3;
                    break;
                case "#Scientific_Log_10_(":
                    fillSwitch = 4;
                    break;
                case "#Scientific_Log_Natural_(":
                    fillSwitch = 5;
                    break;
                case "#Scientific_Sine_(":
                    fillSwitch = 6;
                    break;
                case "#Scientific_Arcsine_(":
                    fillSwitch = 7;
                    break;
                case "#Scientific_Cosine_(":
                    fillSwitch = 8;
                    break;
                case "#Scientific_Arccosine_(":
                    fillSwitch = 9;
                    break;
                case "#Scientific_Tangent_(":
                    fillSwitch = 10;
                    break;
                case "#Scientific_Arctangent_(":
                    fillSwitch = 11;
                    break;
                default:
                    fillSwitch = -1;
                    break;
            }

            switch (fillSwitch) {
                case 0:  // Power: prefix ^ value
                    // Power is prefix to the value: prefix 2 and value 3 give 8. A zero prefix
                    // gives 0, and a zero value with a non-zero prefix gives 1.
                    if (recTknCalcProc != 0.0 && recTkn2 != 0.0) {
                        recTknCalcProc = Math.pow(recTkn2, recTknCalcProc);
                    } else if (recTkn2 == 0.0) {
                        recTknCalcProc = 0.0;
                    } else {
                        recTknCalcProc = 1.0;
                    }
                    break;
                case 1:  // Square Root
                    // A negative value gives NaN, which the check below turns into
                    // error_mess_out_of_bounds.
                    recTknCalcProc = Math.sqrt(recTknCalcProc);
                    break;
                case 2:  // Nth root: prefix-th root of value
                    // Prefix 3 and value 8 gives 8^(1/3) = 2; a zero value gives 0, and a zero
                    // prefix is an error.
                    if (recTkn2 != 0.0 && recTknCalcProc != 0.0) {
                        recTknCalcProc = Math.pow(recTknCalcProc, 1.0 / recTkn2);
                    } else if (recTkn2 != 0.0) {
                        recTknCalcProc = 0.0;
                    } else {
                        recTknError = "error_mess_preceeding_zero";
                        recTknCalcProc = 0.0;
                    }
                    break;
                case 3:  // e^x
                    // A zero value gives exactly 1.0.
                    if (recTknCalcProc != 0.0) {
                        recTknCalcProc = Math.exp(recTknCalcProc);
                    } else {
                        recTknCalcProc = 1.0;
                    }
                    break;
                case 4:  // log₁₀
                    // Zero or negative input, such as -5, gives error_mess_failed_zero_neg.
                    if (recTknCalcProc <= 0.0) {
                        recTknError = "error_mess_failed_zero_neg";
                        recTknCalcProc = 0.0;
                    } else {
                        recTknCalcProc = Math.log10(recTknCalcProc);
                    }
                    break;
                case 5:  // Natural log
                    if (recTknCalcProc <= 0.0) {
                        recTknError = "error_mess_failed_zero_neg";
                        recTknCalcProc = 0.0;
                    } else {
                        recTknCalcProc = Math.log(recTknCalcProc);
                    }
                    break;
                case 6:  // Sine
                    recTknCalcProc = Math.sin(recTknCalcProc);
                    break;
                case 7:  // Arc Sine
                    // Inverse sine and cosine accept only -1 to 1 inclusive; 1.5 gives
                    // error_mess_failed_neg_one_over_one.
                    if (recTknCalcProc < -1.0 || recTknCalcProc > 1.0) {
                        recTknError = "error_mess_failed_neg_one_over_one";
                        recTknCalcProc = 0.0;
                    } else {
                        recTknCalcProc = Math.asin(recTknCalcProc);
                    }
                    break;
                case 8:  // Cosine
                    recTknCalcProc = Math.cos(recTknCalcProc);
                    break;
                case 9:  // Arc Cosine
                    if (recTknCalcProc < -1.0 || recTknCalcProc > 1.0) {
                        recTknError = "error_mess_failed_neg_one_over_one";
                        recTknCalcProc = 0.0;
                    } else {
                        recTknCalcProc = Math.acos(recTknCalcProc);
                    }
                    break;
                case 10:  // Tangent
                    recTknCalcProc = Math.tan(recTknCalcProc);
                    break;
                case 11:  // Arc Tangent
                    recTknCalcProc = Math.atan(recTknCalcProc);
                    break;
                default:
                    recTknError = "error_mess_oper_unsupported";
                    recTknCalcProc = 0.0;
                    break;
            }

            // The result of an inverse function is converted back from radians
            switch (idFiller) {
                case "#Scientific_Arcsine_(":
                case "#Scientific_Arccosine_(":
                case "#Scientific_Arctangent_(":
                    if (angScale.equals("DEG_Key")) {
                        recTknCalcProc = recTknCalcProc * 180 / Math.PI;
                    }
                    if (angScale.equals("GRAD_Key")) {
                        recTknCalcProc = recTknCalcProc * 200 / Math.PI;
                    }
                    break;
                default:
                    break;
            }

            // Check for NaN/Infinity results
            String resultStr = String.valueOf(recTknCalcProc);
            if (resultStr.toLowerCase().replace("-", "").equals("infinity") || resultStr.toLowerCase().equals("error")
                    || resultStr.toLowerCase().equals("nan")) {
                recTknError = "error_mess_out_of_bounds";
            }
            if (recTknError.equals("")) {
                // String.valueOf may use exponent form such as "1.0E-5"; both BigDecimal and
                // Double read that form later.
                calcProcStr = String.valueOf(recTknCalcProc);
            }
        }

        // Apply the percent operator
        if (functionEntry.percent && recTknError.equals("")) {
            try {
                BigDecimal bigDecimalNumber = new BigDecimal(calcProcStr);
                BigDecimal bigPercentage = new BigDecimal("0.01");
                calcProcStr = bigDecimalNumber.multiply(bigPercentage).setScale(SCALE,
                        ROUNDING).stripTrailingZeros().toPlainString();
            } catch (Exception e) {
                recTknError = "error_mess_failed_percentage";
            }
        }

        // Apply the negative operator
        if (functionEntry.negated && recTknError.equals("")) {
            try {
                BigDecimal bigNegativeUnit = new BigDecimal("-1.0");
                BigDecimal bigInit = new BigDecimal(calcProcStr);
                calcProcStr = bigNegativeUnit.multiply(bigInit).setScale(SCALE,
                        ROUNDING).stripTrailingZeros().toPlainString();
            } catch (Exception e) {
                recTknError = "error_mess_failed_negative";
            }
        }

        // On error the value is "", so callers use index 0 only when index 1 is empty.
        return new String[]{recTknError.equals("") ? calcProcStr : "", recTknError};
    }

    /**
     * Apply a binary operator to two values.
     * Operators: multiply, divide, add, subtract. A multiplication with a table conversion token
     * converts the first value.
     */
    private String[] applyOperator(String r1, String oper, String r2) {
        // The left value must be text BigDecimal accepts; its constructor throws
        // NumberFormatException otherwise.
        BigDecimal bigFirst = new BigDecimal(r1);
        String second = r2;
        boolean conversionOp;

        BigDecimal bigSecond;
        // A right value that is not a number is read as 0 and counts as a conversion only if it
        // carries "#Conversion_".
        try {
            Double.parseDouble(second);
            bigSecond = new BigDecimal(second).stripTrailingZeros();
            conversionOp = false;
        } catch (Exception e) {
            bigSecond = new BigDecimal("0");
            conversionOp = second.contains("#Conversion_");
        }

        // BigDecimal.equals compares scale as well as value, which is why the right value had its
        // trailing zeros stripped first.
        boolean isItZero = bigSecond.equals(new BigDecimal("0"));

        int operatorSwitch = -1;
        // Maps the operator name to a case number; an unknown name stays -1.
        switch (oper) {
            case "Operation_Divide":
                operatorSwitch = 1;
                break;
            case "Operation_Subtract":
                operatorSwitch = 3;
                break;
            case "Operation_Add":
                operatorSwitch = 2;
                break;
            case "Operation_Multiply":
                operatorSwitch = 0;
                break;
            default:
                break;
        }

        String errorString = "";
        BigDecimal secondCalcBig;
        switch (operatorSwitch) {
            // Multiply
            case 0:
                if (!conversionOp) {
                    // Products keep at most SCALE decimals, half up, before trailing zeros go: 2.5
                    // * 4 gives 10.
                    secondCalcBig = bigFirst.multiply(bigSecond).setScale(SCALE, ROUNDING).stripTrailingZeros();
                } else {
                    // Units follow the last '#', separated by the last '>'.
                    String unitPart = second.substring(second.lastIndexOf("#") + 1);
                    String fromUnit = unitPart.substring(0, unitPart.lastIndexOf(">"));
                    String toUnit = unitPart.substring(unitPart.lastIndexOf(">") + 1);
                    String[] arConvRes;

                    String category = second.substring(0, second.indexOf("@")).replace("#Conversion_", "");
                    // Fuel consumption goes to convertFuel and any other category to
                    // convertTemperature; through evaluate these two table categories are the only
                    // conversion tokens left. The reply is read as value at index 0 and error key
                    // at index 1.
                    if (category.equals("table_fuel_consumption")) {
                        arConvRes = UnitConverter.convertFuel(r1, fromUnit, toUnit);
                    } else {
                        arConvRes = UnitConverter.convertTemperature(r1, fromUnit, toUnit);
                    }
                    errorString = arConvRes[1];
                    // A failed conversion yields 0 with the converter's error key.
                    secondCalcBig = errorString.equals("")
                            ? new BigDecimal(arConvRes[0]).setScale(SCALE, ROUNDING).stripTrailingZeros()
                            : new BigDecimal("0");
                }
                break;
            // Divide
            case 1:
                if (!conversionOp) {
                    // Division keeps SCALE decimals, half up: 1 / 3 gives 0.333… cut at 200
                    // places, and a zero divisor gives error_mess_div_by_zero.
                    if (!isItZero) {
                        secondCalcBig = bigFirst.divide(bigSecond, SCALE, ROUNDING).stripTrailingZeros();
                    } else {
                        secondCalcBig = new BigDecimal("0");
                        errorString = "error_mess_div_by_zero";
                    }
                } else {
                    // A conversion token may only follow "*", so any other operator before one
                    // gives error_mess_preceding_operator_converter.
                    secondCalcBig = new BigDecimal("0");
                    errorString = "error_mess_preceding_operator_converter";
                }
                break;
            // Add
            case 2:
                if (!conversionOp) {
                    secondCalcBig = bigFirst.add(bigSecond).setScale(SCALE, ROUNDING).stripTrailingZeros();
                } else {
                    secondCalcBig = new BigDecimal("0");
                    errorString = "error_mess_preceding_operator_converter";
                }
                break;
            // Subtract
            case 3:
                if (!conversionOp) {
                    secondCalcBig = bigFirst.subtract(bigSecond).setScale(SCALE, ROUNDING).stripTrailingZeros();
                } else {
                    secondCalcBig = new BigDecimal("0");
                    errorString = "error_mess_preceding_operator_converter";
                }
                break;
            default:
                // An unknown operator name gives -1 together with error_mess_unknown_oper.
                secondCalcBig = new BigDecimal("-1").setScale(0, BigDecimal.ROUND_UNNECESSARY).stripTrailingZeros();
                errorString = "error_mess_unknown_oper";
                break;
        }

        // A zero result at full scale is returned as plain "0"
        if (secondCalcBig.equals(new BigDecimal("0").setScale(SCALE, ROUNDING))) {
            secondCalcBig = new BigDecimal("0").stripTrailingZeros();
        }

        // toPlainString avoids exponent form: 1000 after stripTrailingZeros is 1E+3 but comes back
        // as "1000".
        return new String[]{secondCalcBig.toPlainString(), errorString};
    }

    /**
     * Validate tokens against sequence rules. Blank tokens are removed from the given list.
     * Returns the list and the error state.
     */
    private ParseResult validateTokens(ArrayList<String> tokens) {
        // Alias, not a copy: blank removal changes the caller's list, while the returned
        // ParseResult holds a copy.
        ArrayList<String> arTypeEval = tokens;
        int tlEval = arTypeEval.size();
        String errorState = "";

        // Strip stray blanks
        for (int index = 0; index < tlEval; index++) {
            if (arTypeEval.get(index).equals(" ")) {
                arTypeEval.remove(index);
                // Stepping back rechecks the token that moved into the freed slot, so two blanks
                // in a row are both removed.
                index--;
                tlEval = arTypeEval.size();
            }
        }

        // First term in an equation
        String valuePrevPre = "ID_Blank";

        // Walks neighbouring types: each token's type is checked against what the previous type
        // allows, starting from ID_Blank, and the first violation stops the walk with its error
        // key.
        for (int counter = 0; counter < tlEval; counter++) {
            String recTkn1 = arTypeEval.get(counter);
            String valueCurPre;

            // Type detection
            try {
                // Anything Double accepts is a number; evaluate has already turned percent and
                // negated numbers into plain numbers.
                Double.parseDouble(recTkn1);
                valueCurPre = "ID_Number";
            } catch (NumberFormatException e) {
                // Brackets are tested first, so every function key ending in "(", such as
                // "#Scientific_Sine_(", is typed ID_Bracket_Left; ID_Science_Function covers only
                // "#Scientific_" tokens without "(".
                if (recTkn1.contains("(")) {
                    valueCurPre = "ID_Bracket_Left";
                } else if (recTkn1.contains(")")) {
                    valueCurPre = "ID_Bracket_Right";
                } else if (recTkn1.contains("#VARIABLE_INCLUDED_")) {
                    valueCurPre = "#VARIABLE_INCLUDED_";
                } else if (recTkn1.contains("#SUBROUTINE_INCLUDED_")) {
                    valueCurPre = "#SUBROUTINE_INCLUDED_";
                } else if (recTkn1.contains("#Scientific_")) {
                    valueCurPre = "ID_Science_Function";
                } else if (recTkn1.contains("#Conversion_")) {
                    valueCurPre = "ID_Conversion";
                } else if (recTkn1.contains("#ExchRate_")) {
                    valueCurPre = "ID_Exchange_Rate";
                } else {
                    // Everything unmatched, including "*", "/", "+" and "-", is an operation.
                    valueCurPre = "ID_Operation";
                }
            }

            // Validate token sequence
            switch (valuePrevPre) {
                // First entry
                case "ID_Blank":
                    // A first token may be an opening bracket (function keys included), a number,
                    // a variable, a subroutine or an ID_Science_Function token; an operator first
                    // gives error_mess_first_expr_invalid.
                    if (!valueCurPre.equals("ID_Bracket_Left")
                            && !valueCurPre.equals("ID_Number")
                            && !valueCurPre.equals("#VARIABLE_INCLUDED_")
                            && !valueCurPre.equals("#SUBROUTINE_INCLUDED_")
                            && !(valueCurPre.equals("ID_Science_Function")
                                && !recTkn1.contains("#Scientific_Power_(")
                                && !recTkn1.contains("#Scientific_Nth_Root_("))) {
                        errorState = "error_mess_first_expr_invalid";
                        // Setting counter to the bound, then continue, leaves the loop without
                        // updating valuePrevPre.
                        counter = tlEval;  // Break
                        continue;
                    }
                    break;
                // Last entry was a number, variable or subroutine
                case "ID_Number":
                case "#VARIABLE_INCLUDED_":
                case "#SUBROUTINE_INCLUDED_":
                    // Must be an operator, a closing bracket, power or nth root
                    if (!valueCurPre.equals("ID_Operation")
                            && !valueCurPre.equals("ID_Bracket_Right")
                            && !recTkn1.contains("#Scientific_Nth_Root_(")
                            && !recTkn1.contains("#Scientific_Power_(")) {
                        counter = tlEval;
                        errorState = "error_mess_oper_req_after_nr";
                        continue;
                    }
                    break;
                // Last entry was a conversion or exchange rate token
                case "ID_Conversion":
                case "ID_Exchange_Rate":
                    // After a conversion or rate only an operator or a closer may follow.
                    if (!valueCurPre.equals("ID_Operation")
                            && !valueCurPre.equals("ID_Bracket_Right")) {
                        counter = tlEval;
                        errorState = "error_mess_oper_req_after_nr";
                        continue;
                    }
                    break;
                // Last was an opening bracket
                case "ID_Bracket_Left":
                    // After an opener the same kinds are allowed as for a first token, so "( *"
                    // fails.
                    if (!valueCurPre.equals("ID_Bracket_Left")
                            && !valueCurPre.equals("ID_Number")
                            && !valueCurPre.equals("#VARIABLE_INCLUDED_")
                            && !valueCurPre.equals("#SUBROUTINE_INCLUDED_")
                            && !(valueCurPre.equals("ID_Science_Function")
                                && !recTkn1.contains("#Scientific_Power_(")
                                && !recTkn1.contains("#Scientific_Nth_Root_("))) {
                        errorState = "error_mess_nr_brckt_req_after_open";
                        counter = tlEval;
                        continue;
                    }
                    break;
                // Last was a closing bracket: an operator, a bracket, power or nth root must follow
                case "ID_Bracket_Right":
                    // Here power and nth root must match the token exactly, while after a value
                    // containing the key is enough.
                    if (!valueCurPre.equals("ID_Operation")
                            && !valueCurPre.equals("ID_Bracket_Right")
                            && !recTkn1.equals("#Scientific_Nth_Root_(")
                            && !recTkn1.equals("#Scientific_Power_(")) {
                        errorState = "error_mess_oper_brckt_req_after_close";
                        counter = tlEval;
                        continue;
                    }
                    break;
                // Last entry was an operator; conversions may only follow a multiplication
                case "ID_Operation":
                    // After an operator a value must start; a conversion or rate is allowed only
                    // directly after "*", as in "5 *" followed by a conversion, but not after "+".
                    if (!valueCurPre.equals("ID_Bracket_Left")
                            && !valueCurPre.equals("ID_Number")
                            && !valueCurPre.equals("#VARIABLE_INCLUDED_")
                            && !valueCurPre.equals("#SUBROUTINE_INCLUDED_")
                            && !(valueCurPre.equals("ID_Science_Function")
                                && !recTkn1.contains("#Scientific_Power_(")
                                && !recTkn1.contains("#Scientific_Nth_Root_("))
                            && !((valueCurPre.equals("ID_Conversion") || valueCurPre.equals("ID_Exchange_Rate"))
                                && arTypeEval.get(counter - 1).equals("*"))) {
                        errorState = "error_mess_nr_brckt_req_after_oper";
                        counter = tlEval;
                        continue;
                    }
                    break;
                // ID_Science_Function has no case of its own, so any token following one lands
                // here with error_mess_unknown_error.
                default:
                    errorState = "error_mess_unknown_error";
                    counter = tlEval;
                    continue;
            }
            valuePrevPre = valueCurPre;
        }

        // The ParseResult constructor copies the list.
        return new ParseResult(arTypeEval, errorState);
    }

}
