// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): why a listener was cancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;
    private final String mDetails;

    DatabaseError(String message, String details) {
        mMessage = message;
        mDetails = details;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }
}
