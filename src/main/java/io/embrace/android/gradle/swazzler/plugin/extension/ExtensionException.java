package io.embrace.android.gradle.swazzler.plugin.extension;

/** Thrown when the plugin's extension cannot be created. */
public class ExtensionException extends Exception {

    /**
     * Checked, and it always carries the cause of the failed creation.
     */
    public ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
