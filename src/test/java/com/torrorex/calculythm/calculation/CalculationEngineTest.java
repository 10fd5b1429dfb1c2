/*
 * Drives the calculator's path from key presses to a result inside a Robolectric test. type turns
 * a space-separated key string into the editor calls the keypad makes, passing each returned token
 * list into the next call. calculate runs CalculationTask on those tokens and captures the parse
 * result through its callback. runTasksInline runs before each test so the task body executes on
 * the calling thread, and calculate then idles the main looper so the callback fills the result
 * field before it is read.
 */
package com.torrorex.calculythm.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.torrorex.calculythm.editor.HistoryItem;
import com.torrorex.calculythm.editor.TextFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Key sequences go through ExpressionEditor as the keypad sends them and are evaluated by
 * CalculationTask as the calculator runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculationEngineTest {

    /**
     * Written only by the CalculationTask callback in calculate, and reset to null before each run
     * so an earlier result can't be returned.
     */
    private ExpressionParser.ParseResult result;

    @Before
    public void runTasksInline() {
        // Runs AsyncTask work synchronously on the calling thread instead of on a background
        // executor, so only the main-looper callback is left to drive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Feeds keys ("12" is typed digit by digit; "x" multiplies; "sin(" etc. are functions). */
    private static HistoryEntry type(String previousResult, String keys) {
        ArrayList<String> tokens = new ArrayList<>();
        // If no key adds a token, the entry for an empty list is what comes back: for keys "" the
        // split yields one empty key, keyPair returns null and the digit loop runs zero times.
        HistoryEntry entry = ExpressionEditor.buildDisplay(tokens, null);
        for (String key : keys.split(" ")) {
            // Keys that keyPair doesn't map are treated as number text and sent one character at a
            // time, '.' as ID_Digit and every other character as ID_Number, so "12.5" makes four
            // editor calls.
            String[] pair = keyPair(key);
            if (pair == null) {
                for (char digit : key.toCharArray()) {
                    entry = ExpressionEditor.appendAndGetTokens(tokens, previousResult,
                            digit == '.' ? "ID_Digit" : "ID_Number", String.valueOf(digit), null);
                    // The next key must build on the tokens in the returned entry, so tokens is
                    // replaced after every call.
                    tokens = entry.getTokens();
                }
            } else {
                entry = ExpressionEditor.appendAndGetTokens(tokens, previousResult, pair[0], pair[1], null);
                tokens = entry.getTokens();
            }
        }
        return entry;
    }

    /**
     * Maps symbolic keys to the id and value pair the keypad sends, and returns null for anything
     * else, which type then treats as digits; "+/-", "%" and "E" send the same string as both id
     * and value.
     */
    private static String[] keyPair(String key) {
        switch (key) {
            case "+": return new String[]{"ID_Operation", "Operation_Add"};
            case "-": return new String[]{"ID_Operation", "Operation_Subtract"};
            case "x": return new String[]{"ID_Operation", "Operation_Multiply"};
            case "/": return new String[]{"ID_Operation", "Operation_Divide"};
            case "+/-": return new String[]{"ID_PosMin_", "ID_PosMin_"};
            case "%": return new String[]{"_Operation_Percent", "_Operation_Percent"};
            case "(": return new String[]{"ID_Bracket_Left", "("};
            case ")": return new String[]{"ID_Bracket_Right", ")"};
            case "E": return new String[]{"ID_Scientific_Notation", "ID_Scientific_Notation"};
            case "sin(": return new String[]{"ID_Science_Function", "#Scientific_Sine_("};
            case "asin(": return new String[]{"ID_Science_Function", "#Scientific_Arcsine_("};
            case "^(": return new String[]{"ID_Science_Function", "#Scientific_Power_("};
            case "root(": return new String[]{"ID_Science_Function", "#Scientific_Nth_Root_("};
            default: return null;
        }
    }

    /**
     * autoBrackets decides whether unclosed brackets are closed for the caller, and mode picks the
     * angle unit; errorPaths shows "( 2 + 3" giving error_mess_closing_brackets with false and 5
     * with true.
     */
    private ExpressionParser.ParseResult calculate(ArrayList<String> tokens, boolean autoBrackets, String mode) {
        result = null;
        new CalculationTask(parseResult -> result = parseResult)
                .execute(new CalculationParams(tokens, autoBrackets, mode));
        // The task's result callback is delivered on the main looper, so idling it is what fills
        // result; without this step calculate would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Evaluates the keys with an empty previous result and automatic brackets, and requires no
     * error and exactly one result token, which is parsed as a double; keys doubles as the
     * assertion message.
     */
    private double value(String keys, String mode) {
        ExpressionParser.ParseResult parsed = calculate(type("", keys).getTokens(), true, mode);
        assertEquals(keys, "", parsed.getError());
        assertEquals(1, parsed.getTokens().size());
        return Double.parseDouble(parsed.getTokens().get(0));
    }

    /**
     * For kmToM the appended conversion token comes out as
     * #Conversion_table_length@1000>1#length_kilometre>length_metre, so category, factors and unit
     * keys must sit in these argument positions.
     */
    private static HistoryItem unitPair(String category, String fromFactor, String toFactor, String fromKey, String toKey) {
        return new HistoryItem("", 0, category, "", 1, fromKey, "", "", "", fromFactor, 2, toKey, "", "", "", toFactor, "");
    }

    @Test
    public void keypadBuildsParserTokensAndPrecedenceHolds() {
        // The keypad's x becomes the parser token "*", and 3 x 4 binds first: 2 + 12 = 14, while
        // the brackets give 5 x 4 = 20.
        assertEquals(Arrays.asList("2", "+", "3", "*", "4"), type("", "2 + 3 x 4").getTokens());
        assertEquals(14, value("2 + 3 x 4", "DEG_Key"), 0);
        assertEquals(20, value("( 2 + 3 ) x 4", "DEG_Key"), 0);
        // Sign toggle on a number and after an operator, percent as x/100, a single value.
        assertEquals(Arrays.asList("ID_PosMin_5", "*", "2"), type("", "5 +/- x 2").getTokens());
        // A sign toggle after an operator applies to the following number, so the expression is 2
        // x -3 = -6.
        assertEquals(-6, value("2 x +/- 3", "DEG_Key"), 0);
        // 10 % becomes 0.1, so 50 + 0.1 = 50.1.
        assertEquals(50.1, value("50 + 10 %", "DEG_Key"), 1e-12);
        assertEquals(7, value("7", "DEG_Key"), 0);
        // An operator on an empty expression starts from the previous result.
        assertEquals(Arrays.asList("14", "/", "2"), type("14", "/ 2").getTokens());
    }

    @Test
    public void trigonometryInEachAngleMode() {
        // In DEG, sin 30 = 0.5; GRAD has 400 to the turn, so 50 grad is pi/4 and asin 0.5 is 100/3
        // grad; RAD takes the value as radians unchanged.
        assertEquals(0.5, value("sin( 30 )", "DEG_Key"), 1e-12);
        assertEquals(30, value("asin( 0.5 )", "DEG_Key"), 1e-9);
        assertEquals(Math.sin(Math.PI / 4), value("sin( 50 )", "GRAD_Key"), 1e-12);
        assertEquals(100.0 / 3, value("asin( 0.5 )", "GRAD_Key"), 1e-9);
        assertEquals(Math.sin(30), value("sin( 30 )", "RAD_Key"), 1e-12);
        assertEquals(Math.PI / 6, value("asin( 0.5 )", "RAD_Key"), 1e-12);
    }

    @Test
    public void powerRootAndScientificNotation() {
        assertEquals(8, value("2 ^( 3 )", "DEG_Key"), 1e-12);
        // root( takes the number before it as the index, so 3 root( 8 ) is the cube root, 2, and
        // the cube root of 0 comes out exactly 0.
        assertEquals(2, value("3 root( 8 )", "DEG_Key"), 1e-12);
        assertEquals(0, value("3 root( 0 )", "DEG_Key"), 0);
        // With previous result 2 and an empty expression, a function key also starts from the
        // previous result, like an operator does.
        assertEquals(Arrays.asList("2", "#Scientific_Power_("), type("2", "^(").getTokens());
        // E followed by +/- builds the single token 1.5E-3 rather than a subtraction, and times 2
        // that is 0.003.
        assertEquals(Arrays.asList("1.5E-3", "*", "2"), type("", "1.5 E +/- 3 x 2").getTokens());
        assertEquals(0.003, value("1.5 E +/- 3 x 2", "DEG_Key"), 1e-15);
    }

    @Test
    public void conversionAndExchangeRateTokens() {
        // Length factors are 1000 for kilometre and 1 for metre; the temperature pair carries unit
        // names in place of factors, and the exchange pair uses 1 to 1.1133.
        HistoryItem kmToM = unitPair("table_length", "1000", "1", "length_kilometre", "length_metre");
        HistoryItem cToF = unitPair("table_temperature", "temp_celsius", "temp_fahrenheit", "temp_celsius", "temp_fahrenheit");
        HistoryItem eurToUsd = unitPair("ID_Exchange_Rate", "1", "1.1133", "exch_eur", "exch_usd");

        ArrayList<String> tokens = type("", "2 x").getTokens();
        tokens = ExpressionEditor.appendAndGetTokens(tokens, "", "ID_Conversion", "", kmToM).getTokens();
        // The conversion follows the multiply, so it lands at index 2, and 2 x 1000 / 1 = 2000.
        assertEquals("#Conversion_table_length@1000>1#length_kilometre>length_metre", tokens.get(2));
        assertEquals("2000", calculate(tokens, true, "DEG_Key").getTokens().get(0));

        tokens = ExpressionEditor.appendAndGetTokens(type("", "25 x").getTokens(), "", "ID_Conversion", "", cToF).getTokens();
        // 25 C is 25 x 9/5 + 32 = 77 F.
        assertEquals(77, Double.parseDouble(calculate(tokens, true, "DEG_Key").getTokens().get(0)), 1e-9);

        tokens = ExpressionEditor.appendAndGetTokens(type("", "100 x").getTokens(), "", "ID_Exchange_Rate", "", eurToUsd).getTokens();
        // 100 EUR x 1.1133 = 111.33 USD.
        assertEquals(111.33, Double.parseDouble(calculate(tokens, true, "DEG_Key").getTokens().get(0)), 1e-9);

        // Temperatures on scales with fractions such as 5/9 come out exact: 32 F and 150 De are 0 C.
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(UnitConverter.convertTemperature("32", "temp_fahrenheit", "temp_celsius")[0])));
        // Delisle to Celsius is 100 - 150 x 2/3 = 0; compareTo ignores scale, so an exact zero
        // written as 0.000 also passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(UnitConverter.convertTemperature("150", "temp_delisle", "temp_celsius")[0])));

        // A conversion applies only to the value it multiplies.
        HistoryEntry refused = ExpressionEditor.appendAndGetTokens(type("", "2 +").getTokens(), "", "ID_Conversion", "", kmToM);
        // After "+" the conversion has no value to multiply, so it is refused with the
        // invalid-entry key and the tokens come back unchanged.
        assertEquals("error_mess_invalid_entry", refused.getError());
        assertEquals(Arrays.asList("2", "+"), refused.getTokens());
    }

    @Test
    public void errorPaths() {
        assertEquals("error_mess_div_by_zero", calculate(type("", "1 / 0").getTokens(), true, "DEG_Key").getError());
        // A negative base to a large odd power overflows to minus infinity.
        assertEquals("error_mess_out_of_bounds", calculate(type("-10", "^( 999 )").getTokens(), true, "DEG_Key").getError());

        ArrayList<String> twoOperators = type("", "2 +").getTokens();
        // A second operator key in a row is refused by the editor, while the same sequence given
        // straight to the parser gets its own error key.
        HistoryEntry refused = ExpressionEditor.appendAndGetTokens(twoOperators, "", "ID_Operation", "Operation_Multiply", null);
        assertEquals("error_mess_invalid_entry", refused.getError());
        assertEquals(Arrays.asList("2", "+"), refused.getTokens());
        assertEquals("error_mess_nr_brckt_req_after_oper",
                calculate(new ArrayList<>(Arrays.asList("2", "+", "*", "3")), true, "DEG_Key").getError());
        // The parser's sequence errors use the keys DialogUtils knows.
        assertEquals("error_mess_oper_req_after_nr",
                calculate(new ArrayList<>(Arrays.asList("2", "(", "3", ")")), true, "DEG_Key").getError());

        HistoryEntry unclosed = type("", "( 2 + 3");
        // One bracket is left open, and autoBrackets decides whether it is reported as an error or
        // closed to give 5.
        assertEquals(1, unclosed.getOpenBrackets());
        assertEquals("error_mess_closing_brackets", calculate(unclosed.getTokens(), false, "DEG_Key").getError());
        assertEquals("5", calculate(unclosed.getTokens(), true, "DEG_Key").getTokens().get(0));
    }

    @Test
    public void backspaceAndDisplay() {
        ArrayList<String> tokens = type("", "2 x +/- 12.5 %").getTokens();
        ArrayList<String> before = new ArrayList<>(tokens);
        // The first backspace removes the whole % token and the second removes one character of
        // the signed number; the before copy checks that the list passed in is left as it was.
        HistoryEntry entry = ExpressionEditor.backspace(tokens, null);
        assertEquals(Arrays.asList("2", "*", "ID_PosMin_12.5"), entry.getTokens());
        entry = ExpressionEditor.backspace(entry.getTokens(), null);
        assertEquals(Arrays.asList("2", "*", "ID_PosMin_12."), entry.getTokens());
        assertEquals(before, tokens);
        // Backspacing a signed bracket drops the bracket but keeps the sign marker.
        entry = ExpressionEditor.backspace(new ArrayList<>(Arrays.asList("(", "ID_PosMin_(")), null);
        assertEquals(Arrays.asList("(", "ID_PosMin_"), entry.getTokens());

        // Display markup is built here with a set-up activity, while type passes null.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HistoryEntry shown = ExpressionEditor.buildDisplay(type("", "2 x +/- sin( 30").getTokens(), activity);
        // The markup separates tokens with ~, shows * as the multiplication sign, the sign marker
        // as a leading minus and the function name in angle brackets, while the raw text joins the
        // tokens with spaces.
        assertEquals("2~\u00d7~-\u27e8sin\u27e9(~30", shown.getDisplayMarkup());
        assertEquals("2 * ID_PosMin_#Scientific_Sine_( 30", shown.getRawText());
        assertEquals(1, shown.getOpenBrackets());
    }

    @Test
    public void formatNumberRoundsTrimsAndSwitchesNotation() {
        // Rounding, and significant zeroes kept only when rounding lost something.
        assertEquals("2.35", TextFormatter.formatNumber("2.345678", 2, 3, 6, false, -1)[0]);
        // 2.0004 rounded to 3 places loses the 4, so the zeroes show only when the fifth argument
        // is true; 2.5 loses nothing and stays short.
        assertEquals("2", TextFormatter.formatNumber("2.0004", 3, 3, 6, false, -1)[0]);
        assertEquals("2.000", TextFormatter.formatNumber("2.0004", 3, 3, 6, true, -1)[0]);
        assertEquals("2.5", TextFormatter.formatNumber("2.5", 3, 3, 6, true, -1)[0]);
        // Exchange-rate rounding fixes the scale.
        assertEquals("5.00", TextFormatter.formatNumber("5", 8, 3, 6, true, 2)[0]);
        // Scientific notation outside 10^-3 .. 10^6, plain inside.
        assertEquals("1.23E6", TextFormatter.formatNumber("1234567", 2, 3, 6, false, -1)[0]);
        // 123456 is below 10^6 and stays plain, while 1234567 switches to 1.23E6 with 2 decimals;
        // 0.0001 is below 10^-3.
        assertEquals("123456", TextFormatter.formatNumber("123456", 2, 3, 6, false, -1)[0]);
        assertTrue(TextFormatter.formatNumber("0.0001", 2, 3, 6, false, -1)[0].contains("E-4"));
        // A decimal comma is read as a decimal point.
        assertEquals("2.5", TextFormatter.formatNumber("2,5", 2, 3, 6, false, -1)[0]);
    }
}
