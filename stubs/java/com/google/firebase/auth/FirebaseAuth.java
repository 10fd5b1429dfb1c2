/*
 * Stand-in for Firebase Auth: anonymous sign-in always succeeds with a generated uid, and the user
 * stays signed in (for the life of the process). Tasks are the real play-services-tasks ones.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        }
        // Unlike the real one, never fails or waits.
        return Tasks.<AuthResult>forResult(new AuthResult() {});
    }
}
