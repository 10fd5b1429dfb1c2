/*
 * Stand-in for Firebase Auth's AuthResult (type only; nothing reads it).
 */
package com.google.firebase.auth;

public interface AuthResult {
}
