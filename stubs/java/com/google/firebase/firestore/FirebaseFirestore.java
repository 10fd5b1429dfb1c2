/*
 * Stand-in for Cloud Firestore: a small in-memory document store. Documents are kept by their
 * path ("collection/document/collection/document..."); set replaces a document, update merges
 * fields into an existing one (and fails when there is none), get reads one back. Tasks are the
 * real play-services-tasks ones, already complete when returned.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized void setDocument(String path, Map<String, ?> data) {
        documents.put(path, new HashMap<String, Object>(data));
    }

    synchronized boolean updateDocument(String path, Map<String, Object> data) {
        Map<String, Object> document = documents.get(path);
        if (document == null) {
            return false;
        }
        // Dotted keys stay literal here, unlike the real update's nested field paths.
        document.putAll(data);
        return true;
    }

    synchronized Map<String, Object> getDocument(String path) {
        Map<String, Object> document = documents.get(path);
        return document == null ? null : new HashMap<>(document);
    }
}
