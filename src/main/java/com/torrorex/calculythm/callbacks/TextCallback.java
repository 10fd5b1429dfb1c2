package com.torrorex.calculythm.callbacks;

/**
 * Receives entered text along with the dialog key that asked for it.
 */
public interface TextCallback {
    void onTextEntered(String text, String dialogStringValue, String textDescription);
}
