package io.embrace.android.gradle.swazzler.compile.manifest;

/** Thrown when the swazzle manifest or one of its directives is malformed or cannot be read. */
public class SwazzleManifestException extends Exception {

    public SwazzleManifestException(String message) {
        super(message);
    }

    public SwazzleManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
