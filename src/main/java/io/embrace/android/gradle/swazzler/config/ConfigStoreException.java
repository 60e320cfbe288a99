package io.embrace.android.gradle.swazzler.config;

/** Thrown when a configuration value cannot be found. */
public class ConfigStoreException extends Exception {

    /**
     * This exception is checked, so every lookup must handle a missing key.
     */
    public ConfigStoreException(String message) {
        super(message);
    }
}
