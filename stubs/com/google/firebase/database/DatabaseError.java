// Stand-in for Firebase Realtime Database: an error passed to onCancelled / onComplete.
package com.google.firebase.database;

/**
 * Only two of the SDK's error codes exist here; the SDK also defines PERMISSION_DENIED and
 * DISCONNECTED, among others.
 */
public class DatabaseError {
    public static final int MAX_RETRIES = -8;
    public static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message) {
        this(code, message, "");
    }

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(USER_CODE_EXCEPTION, "User code called from the Firebase Database runloop threw an exception:\n" + e, String.valueOf(e));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
