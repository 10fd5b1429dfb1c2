/*
 * Formats calculator text for display. buildStyledText turns markup written with '!' and '@' for
 * angle brackets into HTML, appends closing parentheses for unbalanced brackets, and colours
 * marked names, the part after '=', numeric E exponents and the added brackets, finding each
 * position in a copy of the text with its tags removed. formatNumber rounds a numeric string to a
 * set number of decimals, switching to scientific notation outside configured bounds, and returns
 * the text with a status key. formatLabeled joins a label, equation and answer into one line
 * without tags.
 */
package com.torrorex.calculythm.editor;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.torrorex.calculythm.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Objects;

public class TextFormatter {


    /**
     * bracketCount is the number of ')' to append; zero or less appends none. Span positions are
     * measured in plainText and applied to the parsed HTML text, which also loses the sub, sup and
     * small tags, so the offsets refer to the same characters.
     */
    public static SpannableString buildStyledText(FragmentActivity context, String input, int bracketCount) {
        Resources resources = context.getResources();

        //plain text without markup tags
        String plainText;
        // plainText is built from the original input before any brackets are added, so it never
        // holds them; '~' becomes a space so the space-based exponent search below treats it as a
        // separator.
        plainText = input.replace("!sub@", "")
                .replace("!/sub@", "")
                .replace("!sup@", "")
                .replace("!/sup@", "")
                .replace("!small@", "")
                .replace("!/small@", "")
                .replace("~", " "); //replace html entity for label trim process

        StringBuilder result = new StringBuilder(input);


        if (bracketCount > 0) {
            //force and close orphaned equation parentheses
            for (int i = 0; i < bracketCount; i++) {
                result.append(")");
            }
            // input is reassigned so the HTML parse includes the appended brackets.
            input = result.toString();
        }

        //Josefin
        Typeface typeface = null;
        try {
            // If the font cannot be loaded, typeface stays null and only the colour spans are
            // applied.
            typeface = ResourcesCompat.getFont(Objects.requireNonNull(context), R.font.josefin_sans_semibold_italic);
        } catch (Exception ignored) {
        }

        // Every '!' becomes '<' and every '@' becomes '>', so "x!sup@2!/sup@" becomes
        // "x<sup>2</sup>".
        Spanned html = Html.fromHtml(input.replace("!", "<").replace("@", ">"));
        SpannableString span = new SpannableString(html);


        //set Color for name of Calc
        int multiOpenIndex;
        int multiCloseIndex = -1;
        if (plainText.contains("\u2329")) {
            int nameCount = (plainText.length() - plainText.replace("\u2329", "").length());
            for (int i = 0; i < nameCount; i++) {
                multiOpenIndex = plainText.indexOf("\u2329", (multiCloseIndex + 1));
                multiCloseIndex = plainText.indexOf("\u232a", (multiOpenIndex + 1)) + 1;


                // A missing close mark gives -1 + 1 = 0, which fails the > 0 test, so that name
                // gets no span; the length test keeps the end within the span text.
                if (multiOpenIndex != -1 && (multiCloseIndex > 0) && multiCloseIndex < span.length() + 1) {
                    if (typeface != null) {
                        span.setSpan(new TypefaceSpan(typeface), multiOpenIndex, (multiCloseIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    span.setSpan(new ForegroundColorSpan(resources.getColor(R.color.button_multi_action, context.getTheme())), multiOpenIndex, (multiCloseIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        //set Color for Variable name(s)
        int equationOpenIndex;
        int equationCloseIndex = -1;
        // Variable names have a U+2217 on both sides, so the count is half the number of marks,
        // e.g. 4 marks give 2 names. Each pass takes the next mark after the previous name as the
        // opening and the mark after it as the close.
        if (plainText.contains("\u2217")) {
            //20dark
            int nameCount = (plainText.length() - plainText.replace("\u2217", "").length()) / 2;

            for (int i = 0; i < nameCount; i++) {
                equationOpenIndex = plainText.indexOf("\u2217", (equationCloseIndex + 1));
                equationCloseIndex = plainText.indexOf("\u2217", (equationOpenIndex + 1)) + 1;


                if (equationOpenIndex != -1 && (equationCloseIndex != -1) && equationCloseIndex < span.length() + 1) {
                    if (typeface != null) {
                        span.setSpan(new TypefaceSpan(typeface), equationOpenIndex, (equationCloseIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    span.setSpan(new ForegroundColorSpan(resources.getColor(R.color.button_action_20dark, context.getTheme())), equationOpenIndex, (equationCloseIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        //set Color for Function name(s)
        int functionOpenIndex = -1;
        int functionCloseIndex = -1;
        // Here the open and close searches advance separately, each starting after its own
        // previous hit, so the nth U+27E8 is paired with the nth U+27E9.
        if (plainText.contains("\u27e8")) {
            int nameCount = plainText.length() - plainText.replace("\u27e8", "").length();
            for (int i = 0; i < nameCount; i++) {
                functionOpenIndex = plainText.indexOf("\u27e8", (functionOpenIndex + 1));
                functionCloseIndex = plainText.indexOf("\u27e9", (functionCloseIndex + 1)) + 1;

                if (functionOpenIndex != -1 && (functionCloseIndex != -1) && functionCloseIndex < span.length() + 1) {
                    if (typeface != null) {
                        span.setSpan(new TypefaceSpan(typeface), functionOpenIndex, (functionCloseIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    span.setSpan(new ForegroundColorSpan(resources.getColor(R.color.button_special_20dark, context.getTheme())), functionOpenIndex, (functionCloseIndex), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }


        //set Color for "='
        int equalCharIndex;
        // Everything from the first '=' to the end of plainText is coloured; in "2+3 = 5" the '='
        // is at 4 and the length is 7, so positions 4 to 6 cover the '=' and the answer.
        if (plainText.contains("=")) {
            equalCharIndex = plainText.indexOf("=");
            int len = plainText.length();

            //set Color=
            if ((equalCharIndex != -1) && len < span.length() + 1) {
                span.setSpan(new ForegroundColorSpan(resources.getColor(R.color.background_main, context.getTheme())), equalCharIndex, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        //set Color for 'E'
        if (plainText.contains("E")) {
            // The loop runs once per 'E' in the text. Each search starts just past the end of the
            // previous run, which includes the space after it. In "= 1.5E3 + 2" the E is at 5 and
            // the next space at 7, so the run is 5 to 8 and the token "1.5E3" is checked.
            int eSpotSum = (plainText.length() - plainText.replace("E", "").length());
            int eSpotIndex = -1;
            int spaceIndex;
            int eLen = -1;

            for (int i = 0; i < eSpotSum; i++) {
                eSpotIndex = plainText.indexOf("E", (eLen + 1));

                boolean checkBorder = eSpotIndex < 1 || eSpotIndex == plainText.length() - 1;

                spaceIndex = plainText.indexOf(" ", (eSpotIndex + 1));
                eLen = spaceIndex + 1;

                //check did we hit the end with space
                if (checkBorder || eLen <= 0) {
                    // When the E is the first or last character, or no space follows it, the
                    // coloured run goes to the end of the text.
                    eLen = span.length();
                }

                //check if string between 'E' and ' ' is double or not.
                int numberStartIndex = plainText.lastIndexOf(" ", eSpotIndex) + 1 - 1;
                int numberEndIndex = plainText.indexOf(" ", (eSpotIndex + 1));
                if (numberEndIndex == -1) {
                    numberEndIndex = plainText.length();
                }

                // The token is the text between the space before the E (or the start) and the
                // space after it (or the end).
                String textWithoutSpaces = plainText.substring(numberStartIndex + 1, numberEndIndex);
                boolean isNum;
                try {
                    // A token ending in "E" or "E-", an exponent not yet typed, is trimmed before
                    // parsing, so "2E" and "2E-" are both tested as "2" and count as numbers.
                    if (textWithoutSpaces.endsWith("E")) {
                        textWithoutSpaces = textWithoutSpaces.substring(0, textWithoutSpaces.length() - 1);
                    }
                    if (textWithoutSpaces.endsWith("E-")) {
                        textWithoutSpaces = textWithoutSpaces.substring(0, textWithoutSpaces.length() - 2);
                    }

                    Double.parseDouble(textWithoutSpaces);
                    isNum = true;
                } catch (Exception e) {
                    isNum = false;
                }
                //set new color for E
                if (isNum) {
                    if ((eSpotIndex != -1) && (eLen != -1) && eLen < span.length() + 1) {
                        span.setSpan(new ForegroundColorSpan(resources.getColor(R.color.textColor_display, context.getTheme())), eSpotIndex, (eLen), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        //set Color for unnecessary
        if (bracketCount > 0) {
            // The appended ')' characters are the last bracketCount characters of the parsed text,
            // so they are found by counting back from its end; a length of 10 with 2 brackets
            // colours positions 8 and 9.
            ForegroundColorSpan bracketCountColor = new ForegroundColorSpan(resources.getColor(R.color.textColor_display_40dark, context.getTheme()));

            int textLength = span.length();
            span.setSpan(bracketCountColor, (textLength - bracketCount), textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }



    /**
     * Returns {text, status}: status is "" on success, while a parse or rounding failure gives
     * empty text and the key "error_mess_calc_not_possible". Commas become dots first, so "1,5" is
     * read as 1.5. A non-negative orderOfMagnitude replaces decimalCount, and in the plain branch
     * it keeps trailing zeros.
     */
    public static String[] formatNumber(String answer, int decimalCount, int decimalShiftMin, int decimalShiftMax, boolean trim, int orderOfMagnitude) {
        String status = "error_mess_calc_not_possible";
        String answerFormattedSTR;
        answer = answer.replace(",", ".");

        if (orderOfMagnitude >= 0) {
            decimalCount = orderOfMagnitude;
        }


        try {
            double doubleAnswer = Double.parseDouble(answer);
            int decimalCountNextCalc = decimalCount;
            // With decimalShiftMin 3 and decimalShiftMax 6, a value whose size is below 0.001 (but
            // not zero) or above 1,000,000 goes to scientific notation; both shifts must be
            // positive for that branch to apply.
            double workConditionMin = Math.pow(10, decimalShiftMin * -1);
            double workConditionMax = Math.pow(10, decimalShiftMax);

            BigDecimal bdAnswer = new BigDecimal(answer).stripTrailingZeros();

            if (decimalShiftMin > 0 && decimalShiftMax > 0 && ((doubleAnswer < workConditionMin && doubleAnswer > 0) || (doubleAnswer < 0 && doubleAnswer > -workConditionMin && doubleAnswer > -1) || (doubleAnswer > workConditionMax || doubleAnswer < -workConditionMax))) {
                //very small or very large values are shown in scientific notation
                int noOfDigits = bdAnswer.precision();
                // For small values the scale exceeds the precision: 0.00012 has precision 2 and
                // scale 5, so 3 more decimals are allowed and the significant digits survive
                // rounding.
                int scaleDifference = bdAnswer.scale() - noOfDigits;

                if (scaleDifference > 0) {
                    decimalCountNextCalc += scaleDifference;
                }

                BigDecimal nextCalcAnswer;
                if (trim && orderOfMagnitude < 0) {
                    // With trim, the stripped form is used only when rounding changes nothing;
                    // otherwise the rounded value keeps its full scale.
                    if (bdAnswer.subtract(bdAnswer.setScale(decimalCountNextCalc, RoundingMode.HALF_UP).stripTrailingZeros()).compareTo(BigDecimal.ZERO) == 0) {
                        nextCalcAnswer = bdAnswer.setScale(decimalCountNextCalc, RoundingMode.HALF_UP).stripTrailingZeros();
                    } else {
                        nextCalcAnswer = bdAnswer.setScale(decimalCountNextCalc, RoundingMode.HALF_UP);
                    }
                } else if (orderOfMagnitude > 0) {
                    nextCalcAnswer = bdAnswer.setScale(decimalCountNextCalc, RoundingMode.HALF_UP);
                } else {
                    nextCalcAnswer = bdAnswer.setScale(decimalCountNextCalc, RoundingMode.HALF_UP).stripTrailingZeros();
                }

                // "0.0E0" gives one integer digit and up to decimalCountNextCalc fraction digits,
                // so 0.00012 prints as "1.2E-4".
                DecimalFormat formatter = new DecimalFormat("0.0E0");
                formatter.setRoundingMode(RoundingMode.HALF_UP);
                formatter.setMaximumFractionDigits(decimalCountNextCalc);
                answerFormattedSTR = formatter.format(nextCalcAnswer);

            } else {

                if (bdAnswer.compareTo(BigDecimal.ZERO) == 0) {
                    //don't want like 0.000000 so make one zero digit return value only 0
                    answerFormattedSTR = bdAnswer.setScale(0, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                } else if (trim && orderOfMagnitude < 0) {
                    // With 2 decimals, 1.5 rounds to the same value and prints "1.5", but 1.596
                    // rounds to 1.60, which differs, so "1.60" keeps its zero.
                    if (bdAnswer.subtract(bdAnswer.setScale(decimalCount, RoundingMode.HALF_UP).stripTrailingZeros()).compareTo(BigDecimal.ZERO) == 0) {
                        answerFormattedSTR = bdAnswer.setScale(decimalCount, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                    } else {
                        answerFormattedSTR = bdAnswer.setScale(decimalCount, RoundingMode.HALF_UP).toPlainString();
                    }
                } else if (orderOfMagnitude >= 0) {
                    answerFormattedSTR = bdAnswer.setScale(decimalCount, RoundingMode.HALF_UP).toPlainString();
                } else {
                    // toPlainString stops a stripped value such as 1E+3 from printing in exponent
                    // form; it prints "1000".
                    answerFormattedSTR = bdAnswer.setScale(decimalCount, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                }
            }
            status = "";
        } catch (Exception e) {
            // Text that does not parse, such as "abc", ends here, and status keeps its error key.
            answerFormattedSTR = "";
        }

        return new String[]{answerFormattedSTR, status};
    }

    /**
     * Builds "label: equation = answer", leaving out the label part when the label is empty and
     * the equation part when the equation is empty; ("Area", "2*3", "6") gives "Area: 2*3 = 6".
     * The same tag markers as in buildStyledText are removed, and '~' becomes a space.
     */
    public static String formatLabeled(String label, String equation, String answer) {
        equation = (!equation.equals("")) ? equation + " = " + answer : answer;

        String plainText = equation.replace("!sub@", "").replace("!/sub@", "").replace("!sup@", "").replace("!/sup@", "").replace("!small@", "").replace("!/small@", "").replace("~", " ");

        return (!label.equals("")) ? label + ": " + plainText : plainText;
    }

}
