package com.torrorex.calculythm.callbacks;

import java.util.ArrayList;

/**
 * Export and import requests carry the database file name and version, the table names and the
 * pinned and hidden id lists. The action string tells the handler what to do.
 */
public interface TransferCallback {
    void onExportRequested(String dbFileName, String version, String outputPath, ArrayList<String> tableNamesToExport, int dbVersion, int keepHistory, ArrayList<Integer> pinnedIds, ArrayList<Integer> hiddenIds, boolean exportSettings, String action);

    void onImportRequested(ArrayList<String> tableList, ArrayList<String> tableNamesToImport, String inputPath, String dbFileName, int dbVersion, int keepHistory, ArrayList<Integer> pinnedIds, ArrayList<Integer> hiddenIds, String action);
}
