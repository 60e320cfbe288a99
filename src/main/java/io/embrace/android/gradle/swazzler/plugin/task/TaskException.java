package io.embrace.android.gradle.swazzler.plugin.task;

/** Unchecked exception thrown when a plugin task fails to initialize or execute. */
public class TaskException extends RuntimeException {

    /**
     * Unchecked, so task code can throw it without declaring it.
     */
    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
