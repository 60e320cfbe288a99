package io.embrace.android.gradle.swazzler.plugin.dependency;

/** Thrown when a dependency resolver or the dependency manager cannot be set up. */
public class DependencyException extends Exception {

    /**
     * Checked, and it always carries the underlying cause.
     */
    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
