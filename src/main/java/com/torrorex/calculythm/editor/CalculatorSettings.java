/*
 * Holds the calculator's preferences as plain fields with getters and setters and no checks on the
 * values. createDefault gives a filled-in instance, while the implicit constructor leaves the two
 * id lists null and every flag false. The lists are shared by reference through their getters and
 * setters, so changing a returned list changes these settings.
 */
package com.torrorex.calculythm.editor;

import java.util.ArrayList;

public class CalculatorSettings {
    private boolean scientificMode;
    private boolean degreeMode;
    private boolean groupDigits;
    private boolean hapticFeedback;
    private boolean keepHistory;
    private boolean confirmClear;
    private int decimalPlaces;
    private int roundingMode;
    private ArrayList<Integer> pinnedIds;
    private ArrayList<Integer> hiddenIds;

    /**
     * Defaults: scientific and degree modes off; digit grouping, haptic feedback, history and
     * clear confirmation on; decimal places and rounding mode 0; and empty pinned and hidden id
     * lists. Each call creates new lists, so instances never share them.
     */
    public static CalculatorSettings createDefault() {
        CalculatorSettings calculatorSettings = new CalculatorSettings();

        calculatorSettings.setScientificMode(false);
        calculatorSettings.setDegreeMode(false);
        calculatorSettings.setDecimalPlaces(0);
        calculatorSettings.setGroupDigits(true);
        calculatorSettings.setRoundingMode(0);
        calculatorSettings.setHapticFeedback(true);
        calculatorSettings.setPinnedIds(new ArrayList<>());
        calculatorSettings.setKeepHistory(true);
        calculatorSettings.setHiddenIds(new ArrayList<>());
        calculatorSettings.setConfirmClear(true);

        return calculatorSettings;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public int getRoundingMode() {
        return roundingMode;
    }

    /**
     * Returns the stored list itself; callers that add or remove ids alter these settings
     * directly.
     */
    public ArrayList<Integer> getPinnedIds() {
        return pinnedIds;
    }

    public ArrayList<Integer> getHiddenIds() {
        return hiddenIds;
    }

    public boolean getScientificMode() {
        return scientificMode;
    }

    public boolean getKeepHistory() {
        return keepHistory;
    }

    public boolean getGroupDigits() {
        return groupDigits;
    }

    public boolean getHapticFeedback() {
        return hapticFeedback;
    }

    public boolean getDegreeMode() {
        return degreeMode;
    }

    public boolean getConfirmClear() {
        return confirmClear;
    }

    public void setScientificMode(boolean scientificMode) {
        this.scientificMode = scientificMode;
    }

    public void setKeepHistory(boolean keepHistory) {
        this.keepHistory = keepHistory;
    }

    public void setGroupDigits(boolean groupDigits) {
        this.groupDigits = groupDigits;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void setHapticFeedback(boolean hapticFeedback) {
        this.hapticFeedback = hapticFeedback;
    }

    public void setRoundingMode(int roundingMode) {
        this.roundingMode = roundingMode;
    }

    public void setDegreeMode(boolean degreeMode) {
        this.degreeMode = degreeMode;
    }

    /**
     * Stores the given list without copying; passing null here makes getPinnedIds return null.
     */
    public void setPinnedIds(ArrayList<Integer> pinnedIds) {
        this.pinnedIds = pinnedIds;
    }

    public void setHiddenIds(ArrayList<Integer> hiddenIds) {
        this.hiddenIds = hiddenIds;
    }

    public void setConfirmClear(boolean confirmClear) {
        this.confirmClear = confirmClear;
    }

}
