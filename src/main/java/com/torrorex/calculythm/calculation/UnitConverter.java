/*
 * Converts a numeric string between fuel-economy units, or between temperature scales, using
 * BigDecimal arithmetic. Each conversion passes through one pivot unit: kilometres per litre for
 * fuel and Kelvin for temperature. The source key picks a formula into the pivot and the target
 * key picks a formula out of it. Both methods are static, share no state, and return a two-element
 * array of result text and error key; an empty error key means success. Unknown unit keys give the
 * key "error_mess_invalid_converter_selected", while a malformed number or a division by zero
 * throws from BigDecimal.
 */
package com.torrorex.calculythm.calculation;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Holds only static conversion methods, so callers never create an instance.
 */
public class UnitConverter {
    /**
     * Parses from, maps fromSel to an index 0 to 26, converts to km per litre, then maps toSel and
     * converts out. Indices 0 to 8 are distance-per-volume units and use division or
     * multiplication by a factor; indices 9 to 26 are volume-per-distance units and use a constant
     * divided by the value. For example, "30" with index 4 gives 30 / 2.35214583333333 ≈ 12.754
     * km/l, and target index 10 then gives 100 / 12.754 ≈ 7.84. Returns {plain result, ""} on
     * success or {"", error key} on an unknown key.
     */
    public static String[] convertFuel(String from, String fromSel, String toSel) {
        BigDecimal result = new BigDecimal(from);
        // Stays -1 when fromSel matches no case, which sends the next switch to its default error
        // branch; a null fromSel makes the string switch throw NullPointerException.
        int intFromSel = -1;
        switch(fromSel) {
            case "fuel_dist_km_litre":
                intFromSel = 0; break;
            case "fuel_dist_km_20litre":
                intFromSel = 1; break;
            case "fuel_dist_nautical_mile_litre":
                intFromSel = 2; break;
            case "fuel_dist_km_gallon_us":
                intFromSel = 3; break;
            case "fuel_dist_miles_gallon_us":
                intFromSel = 4; break;
            case "fuel_dist_nautical_mile_gallon_us":
                intFromSel = 5; break;
            case "fuel_dist_km_gallon_uk":
                intFromSel = 6; break;
            case "fuel_dist_miles_gallon_uk":
                intFromSel = 7; break;
            case "fuel_dist_nautical_mile_gallon_uk":
                intFromSel = 8; break;
            case "fuel_vol_litre_km":
                intFromSel = 9; break;
            case "fuel_vol_litre_100km":
                intFromSel = 10; break;
            case "fuel_vol_litre_mile":
                intFromSel = 11; break;
            case "fuel_vol_litre_100miles":
                intFromSel = 12; break;
            case "fuel_vol_litre_nautical_mile":
                intFromSel = 13; break;
            case "fuel_vol_litre_100nautical_miles":
                intFromSel = 14; break;
            case "fuel_vol_gallon_km_us":
                intFromSel = 15; break;
            case "fuel_vol_gallon_100km_us":
                intFromSel = 16; break;
            case "fuel_vol_gallon_mile_us":
                intFromSel = 17; break;
            case "fuel_vol_gallon_100miles_us":
                intFromSel = 18; break;
            case "fuel_vol_gallon_nautical_mile_us":
                intFromSel = 19; break;
            case "fuel_vol_gallon_100nautical_mile_us":
                intFromSel = 20; break;
            case "fuel_vol_gallon_km_uk":
                intFromSel = 21; break;
            case "fuel_vol_gallon_100km_uk":
                intFromSel = 22; break;
            case "fuel_vol_gallon_mile_uk":
                intFromSel = 23; break;
            case "fuel_vol_gallon_100miles_uk":
                intFromSel = 24; break;
            case "fuel_vol_gallon_nautical_mile_uk":
                intFromSel = 25; break;
            case "fuel_vol_gallon_100nautical_mile_uk":
                intFromSel = 26; break;
        }
        // Same -1 sentinel as for the source, so an unknown target key reaches the default of the
        // second conversion switch.
        int intToSel = -1;
        // An empty string marks success, and the checks below compare against it before doing
        // further work.
        String errorMess = "";
        // convert value to "Distance Km per Liter"
        switch(intFromSel) {
            // Index 0 is the pivot unit itself, so the value passes through unchanged.
            case 0:
                break;
            case 1:
                // Dividing at scale 20 with HALF_UP keeps non-terminating quotients from throwing,
                // and stripTrailingZeros drops padding. For example, 300 km per 20 litres becomes
                // 15 km/l.
                result = result.divide(new BigDecimal("20"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 2:
                // For indices 2 to 8 the same constant is used as the multiplier for that index in
                // the second switch, so converting a unit to itself returns the input up to
                // rounding.
                result = result.divide(new BigDecimal("0.53995680345572"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 3:
                result = result.divide(new BigDecimal("3.785411784"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 4:
                result = result.divide(new BigDecimal("2.35214583333333"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 5:
                result = result.divide(new BigDecimal("2.04395884665227"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 6:
                result = result.divide(new BigDecimal("4.54609"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 7:
                result = result.divide(new BigDecimal("2.82480936331822"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 8:
                result = result.divide(new BigDecimal("2.45469222462203"), 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 9:
                // From index 9 on, the value is a volume per distance, so km per litre is a
                // constant over the value; an input of zero throws ArithmeticException here.
                result = new BigDecimal("1").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 10:
                // For example, 5 litres per 100 km gives 100 / 5 = 20 km/l.
                result = new BigDecimal("100").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 11:
                // Uses the same reciprocal form as index 9 with a different numerator.
                result = new BigDecimal("1.609344").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 12:
                result = new BigDecimal("160.9344").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 13:
                result = new BigDecimal("1.852").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 14:
                result = new BigDecimal("185.2").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 15:
                // The gallon-based indices 15 to 26 use the reciprocal form too, and each
                // numerator matches the one used for that index in the second switch.
                result = new BigDecimal("0.26417205235815").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 16:
                result = new BigDecimal("26.41720523581480").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 17:
                result = new BigDecimal("0.42514370743027").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 18:
                result = new BigDecimal("42.51437074302720").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 19:
                result = new BigDecimal("0.48924664096729").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 20:
                result = new BigDecimal("48.92466409672910").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 21:
                result = new BigDecimal("0.21996924829909").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 22:
                result = new BigDecimal("21.99692482990880").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 23:
                result = new BigDecimal("0.35400618993465").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 24:
                result = new BigDecimal("35.40061899346470").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 25:
                result = new BigDecimal("0.40738304784991").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            case 26:
                result = new BigDecimal("40.73830478499110").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
            default:
                // Sets the error key, which makes the code below skip the target conversion and
                // return an empty result text.
                errorMess = "error_mess_invalid_converter_selected";
                break;
        }
        String resultText;
        // The target is only resolved when the source was valid, so a source error is returned
        // unchanged and toSel is never read.
        if(errorMess.equals("")) {
            // This mapping must number the keys exactly as the source mapping does, because both
            // conversion switches select their formulas by the shared index.
            switch(toSel) {
                case "fuel_dist_km_litre":
                    intToSel = 0; break;
                case "fuel_dist_km_20litre":
                    intToSel = 1; break;
                case "fuel_dist_nautical_mile_litre":
                    intToSel = 2; break;
                case "fuel_dist_km_gallon_us":
                    intToSel = 3; break;
                case "fuel_dist_miles_gallon_us":
                    intToSel = 4; break;
                case "fuel_dist_nautical_mile_gallon_us":
                    intToSel = 5; break;
                case "fuel_dist_km_gallon_uk":
                    intToSel = 6; break;
                case "fuel_dist_miles_gallon_uk":
                    intToSel = 7; break;
                case "fuel_dist_nautical_mile_gallon_uk":
                    intToSel = 8; break;
                case "fuel_vol_litre_km":
                    intToSel = 9; break;
                case "fuel_vol_litre_100km":
                    intToSel = 10; break;
                case "fuel_vol_litre_mile":
                    intToSel = 11; break;
                case "fuel_vol_litre_100miles":
                    intToSel = 12; break;
                case "fuel_vol_litre_nautical_mile":
                    intToSel = 13; break;
                case "fuel_vol_litre_100nautical_miles":
                    intToSel = 14;
                    break;
                case "fuel_vol_gallon_km_us":
                    intToSel = 15; break;
                case "fuel_vol_gallon_100km_us":
                    intToSel = 16; break;
                case "fuel_vol_gallon_mile_us":
                    intToSel = 17; break;
                case "fuel_vol_gallon_100miles_us":
                    intToSel = 18; break;
                case "fuel_vol_gallon_nautical_mile_us":
                    intToSel = 19; break;
                case "fuel_vol_gallon_100nautical_mile_us":
                    intToSel = 20; break;
                case "fuel_vol_gallon_km_uk":
                    intToSel = 21; break;
                case "fuel_vol_gallon_100km_uk":
                    intToSel = 22; break;
                case "fuel_vol_gallon_mile_uk":
                    intToSel = 23; break;
                case "fuel_vol_gallon_100miles_uk":
                    intToSel = 24; break;
                case "fuel_vol_gallon_nautical_mile_uk":
                    intToSel = 25; break;
                case "fuel_vol_gallon_100nautical_mile_uk":
                    intToSel = 26; break;
                // An unmatched target leaves intToSel at -1, so the error is raised in the next
                // switch and not here.
                default:
                    break;
            }
            // convert value from "Distance Km per Liter"
            switch(intToSel){
                // The value is already in km per litre, so index 0 needs no change.
                case 0:
                    break;
                case 1:
                    // A product can carry more decimals than either factor (up to 20 plus the
                    // factor's), so setScale rounds it to the same 20 places the divisions use.
                    // For example, 15 km/l × 20 gives 300 km per 20 litres.
                    result = result.multiply(new BigDecimal("20")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 2:
                    result = result.multiply(new BigDecimal("0.53995680345572")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 3:
                    result = result.multiply(new BigDecimal("3.785411784")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 4:
                    result = result.multiply(new BigDecimal("2.35214583333333")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 5:
                    result = result.multiply(new BigDecimal("2.04395884665227")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 6:
                    result = result.multiply(new BigDecimal("4.54609")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 7:
                    result = result.multiply(new BigDecimal("2.82480936331822")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 8:
                    result = result.multiply(new BigDecimal("2.45469222462203")).setScale(20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 9:
                    // The reciprocal c / x is its own inverse, since c / (c / x) = x, so each
                    // volume-based target repeats the expression used for that index on the way
                    // in. For example, 20 km/l gives 100 / 20 = 5 for index 10. A pivot value of
                    // zero, as a zero distance-based input gives, throws here.
                    result = new BigDecimal("1").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 10:
                    result = new BigDecimal("100").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 11:
                    result = new BigDecimal("1.609344").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 12:
                    result = new BigDecimal("160.9344").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 13:
                    result = new BigDecimal("1.852").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 14:
                    result = new BigDecimal("185.2").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 15:
                    result = new BigDecimal("0.26417205235815").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 16:
                    result = new BigDecimal("26.41720523581480").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 17:
                    result = new BigDecimal("0.42514370743027").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 18:
                    result = new BigDecimal("42.51437074302720").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 19:
                    result = new BigDecimal("0.48924664096729").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 20:
                    result = new BigDecimal("48.92466409672910").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 21:
                    result = new BigDecimal("0.21996924829909").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 22:
                    result = new BigDecimal("21.99692482990880").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 23:
                    result = new BigDecimal("0.35400618993465").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 24:
                    result = new BigDecimal("35.40061899346470").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 25:
                    result = new BigDecimal("0.40738304784991").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                case 26:
                    result = new BigDecimal("40.73830478499110").divide(result, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                    break;
                default:
                    // Only reached with a valid source and an unknown target; the converted value
                    // is discarded below.
                    errorMess = "error_mess_invalid_converter_selected";
                    break;
            }
            if(errorMess.equals("")) {
                // toPlainString avoids exponent notation that stripTrailingZeros can produce, so
                // 300 stripped to 3E+2 still prints as "300".
                resultText = result.toPlainString();
            } else {
                // On a target error the result text is empty, not a number.
                resultText = "";
            }
        } else {
            resultText = "";
        }
        // Element 0 is the result text and element 1 the error key; callers read them by position.
        return new String[]{resultText, errorMess};
    }

    /**
     * Converts from into Kelvin, then from Kelvin into the target scale. Unlike convertFuel, it
     * reports an unknown key with result "0" and does not strip trailing zeros, so the output
     * scale reflects the arithmetic steps. For example, 25 Celsius gives 298.15 K, then 298.15 ×
     * 1.8 rounded to 20 places minus 459.67 gives "77.00000000000000000000" Fahrenheit.
     */
    public static String[] convertTemperature(String from, String fromSel, String toSel) {
        // Throws NumberFormatException for text that is not a decimal number, before any unit key
        // is checked.
        BigDecimal result = new BigDecimal(from);
        // Stays empty on success; the target switch runs only while it is empty.
        String errorMess = "";
        switch(fromSel) {
            case "temp_kelvin":
                // convert value to "Kelvin Temperature"
                break;
            case "temp_celsius":
                // convert value to "Kelvin Temperature"
                result = result.add(new BigDecimal("273.15"));
                break;
            case "temp_delisle":
                // convert value to "Kelvin Temperature"
                result = new BigDecimal("373.15").subtract(result.multiply(new BigDecimal("2")).divide(new BigDecimal("3"), 20, RoundingMode.HALF_UP));
                break;
            case "temp_fahrenheit":
                // convert value to "Kelvin Temperature"
                result = result.add(new BigDecimal("459.67")).multiply(new BigDecimal("5")).divide(new BigDecimal("9"), 20, RoundingMode.HALF_UP);
                break;
            case "temp_newton":
                // convert value to "Kelvin Temperature"
                result = result.multiply(new BigDecimal("100")).divide(new BigDecimal("33"), 20, RoundingMode.HALF_UP).add(new BigDecimal("273.15"));
                break;
            case "temp_rankine":
                // convert value to "Kelvin Temperature"
                result = result.multiply(new BigDecimal("5")).divide(new BigDecimal("9"), 20, RoundingMode.HALF_UP);
                break;
            case "temp_reaumur":
                // convert value to "Kelvin Temperature"
                result = result.multiply(new BigDecimal("5").divide(new BigDecimal("4"), 20, RoundingMode.HALF_UP)).setScale(20, RoundingMode.HALF_UP).add(new BigDecimal("273.15"));
                break;
            case "temp_romer":
                // convert value to "Kelvin Temperature"
                result = result.subtract(new BigDecimal("7.5")).multiply(new BigDecimal("40")).divide(new BigDecimal("21"), 20, RoundingMode.HALF_UP).add(new BigDecimal("273.15"));
                break;
            default:
                // An unknown source key skips the target switch; the result is later replaced by
                // zero.
                errorMess = "error_mess_invalid_converter_selected";
                break;
        }
        if(errorMess.equals("")) {
            switch(toSel) {
                case "temp_kelvin":
                    // convert value from "Kelvin Temperature"
                    // value already in Kelvin, no further conversion necessary
                    break;
                case "temp_celsius":
                    // convert value from "Kelvin Temperature"
                    result = result.subtract(new BigDecimal("273.15"));
                    break;
                case "temp_delisle":
                    // convert value from "Kelvin Temperature"
                    result = (new BigDecimal("373.15").subtract(result)).multiply(new BigDecimal("3").divide(new BigDecimal("2"), 20, RoundingMode.HALF_UP)).setScale(20, RoundingMode.HALF_UP);
                    break;
                case "temp_fahrenheit":
                    // convert value from "Kelvin Temperature"
                    result = result.multiply(new BigDecimal("9").divide(new BigDecimal("5"), 20, RoundingMode.HALF_UP)).setScale(20, RoundingMode.HALF_UP).subtract(new BigDecimal("459.67"));
                    break;
                case "temp_newton":
                    // convert value from "Kelvin Temperature"
                    result = result.subtract(new BigDecimal("273.15")).multiply(new BigDecimal("33").divide(new BigDecimal("100"), 20, RoundingMode.HALF_UP)).setScale(20, RoundingMode.HALF_UP);
                    break;
                case "temp_rankine":
                    // convert value from "Kelvin Temperature"
                    result = result.multiply(new BigDecimal("9").divide(new BigDecimal("5"), 20, RoundingMode.HALF_UP)).setScale(20, RoundingMode.HALF_UP);
                    break;
                case "temp_reaumur":
                    // convert value from "Kelvin Temperature"
                    result = result.subtract(new BigDecimal("273.15")).multiply(new BigDecimal("4").divide(new BigDecimal("5"), 20, RoundingMode.HALF_UP)).setScale(20, RoundingMode.HALF_UP);
                    break;
                case "temp_romer":
                    // convert value from "Kelvin Temperature"
                    result = result.subtract(new BigDecimal("273.15")).multiply(new BigDecimal("21").divide(new BigDecimal("40"), 20, RoundingMode.HALF_UP)).setScale(20, RoundingMode.HALF_UP).add(new BigDecimal("7.5"));
                    break;
                default:
                    // An unknown target replaces the already converted value with zero, so the
                    // caller gets "0" together with the error key.
                    result =  new BigDecimal("0");
                    errorMess = "error_mess_invalid_converter_selected";
                    break;
            }
        } else {
            // A source error also yields zero, so both error paths return the same result text.
            result =  new BigDecimal("0");
        }
        // Returns the value at whatever scale the steps left, so results can show up to 20 decimal
        // places, including trailing zeros.
        return new String[]{result.toPlainString(), errorMess};
    }
}
