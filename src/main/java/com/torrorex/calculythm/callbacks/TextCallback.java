package com.torrorex.calculythm.callbacks;

/**
 * Receives the outcome of a connection check ("Connected", "Offline" or "Delayed") with the caller
 * tag and payload the check was started with.
 */
public interface TextCallback {
    void onConnectionChecked(String status, String callerTag, String payload);
}
