package com.torrorex.calculythm.callbacks;

/**
 * onRecordSaved delivers record content; onFlagsChanged reports state changes only.
 */
public interface RecordCallback {
    void onRecordSaved(String inputExpression, String inputVariablesValues, String chosenDate, boolean addedNew);
    void onFlagsChanged(boolean dataChanged, boolean keepRecord, boolean neverDate);
}
