/*
 * Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document as read (see
 * FirebaseFirestore).
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The document's fields, or null when there is no document. */
    public Map<String, Object> getData() {
        return data;
    }
}
