package com.torrorex.calculythm.callbacks;

import com.torrorex.calculythm.editor.HistoryItem;

import java.util.ArrayList;

/**
 * Receives the values chosen from a list, with a flag showing whether several could be chosen.
 */
public interface ListCallback {
    void onListChosen(String list, ArrayList<String> chosenValues, HistoryItem historyItem, boolean supportsMulti);
}
