/*
 * One shared reporter that writes each reported exception, with its stack trace, to the Android
 * error log.
 */
package com.inmobi;

import android.util.Log;

/**
 * Logs reported errors.
 */
public final class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(ErrorEvent event) {
        Log.e("ErrorReporter", "Error reported", event.exception);
    }
}
