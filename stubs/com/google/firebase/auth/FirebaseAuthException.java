// Stand-in for Firebase Auth's FirebaseAuthException: a failed auth operation with its error code
// (e.g. "ERROR_WRONG_PASSWORD") and the service's message.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String _errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    public String getErrorCode() {
        return _errorCode;
    }
}
