/*
 * Wraps one exception so it can be handed to ErrorReporter.report.
 */
package com.inmobi;

/**
 * An exception to report.
 */
public final class ErrorEvent {
    final Exception exception;

    public ErrorEvent(Exception exception) {
        this.exception = exception;
    }
}
