// Stand-in for Firebase Realtime Database's DatabaseError: code and message of a failed operation.
// The in-memory tree has no security rules and no network, so nothing creates one today.
package com.google.firebase.database;

public class DatabaseError {
    private final int _code;
    private final String _message;

    DatabaseError(int code, String message) {
        _code = code;
        _message = message;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + _message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + _message;
    }
}
