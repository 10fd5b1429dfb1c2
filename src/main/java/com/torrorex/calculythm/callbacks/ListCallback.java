package com.torrorex.calculythm.callbacks;

import com.torrorex.calculythm.editor.HistoryItem;

import java.util.ArrayList;

/**
 * Receives the values chosen in a dialog with the action key that says what to do with them, the
 * chosen history item if any, and whether a used calculation goes in brackets.
 */
public interface ListCallback {
    void onListChosen(String action, ArrayList<String> chosenValues, HistoryItem historyItem, boolean useBrackets);
}
