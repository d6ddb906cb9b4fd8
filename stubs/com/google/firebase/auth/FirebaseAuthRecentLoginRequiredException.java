// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException: a sensitive operation
// (delete) was tried too long after the user last signed in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
