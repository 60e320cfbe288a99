package io.embrace.android.gradle.swazzler;

/** Unchecked exception for failures of the swazzler plugin. */
public class SwazzlerException extends RuntimeException {

    /**
     * This exception is unchecked, so callers need neither declare it nor catch it.
     */
    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
