package com.torrorex.calculythm.callbacks;

/**
 * onRecordSaved shows the screen of the given fragment type (the action "Pop_Backstack" goes back
 * instead); onFlagsChanged sets which toolbar icons show: home, the angle mode label and settings.
 */
public interface RecordCallback {
    void onRecordSaved(String type, String action, String argument, boolean hasTitle);
    void onFlagsChanged(boolean showHome, boolean showAngleMode, boolean showSettings);
}
