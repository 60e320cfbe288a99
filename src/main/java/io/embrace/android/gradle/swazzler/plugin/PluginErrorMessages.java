package io.embrace.android.gradle.swazzler.plugin;

/** Contains error messages for invalid plugin configuration. */
public final class PluginErrorMessages {
    /**
     * Both messages point the user to setup instructions rather than naming which build setting is
     * missing.
     */
    static final String ERROR_INVALID_APP_ID =
            "The Embrace App ID was not set. Go to https://docs.example/initializing-the-sdk "
                    + "for instructions on how to set this value.";
    static final String ERROR_INVALID_API_TOKEN =
            "The Embrace API token was not set. Go to https://docs.example/initializing-the-sdk "
                    + "for instructions on how to set this value.";

    /**
     * Static holder for message text only; the private constructor keeps it from being
     * instantiated.
     */
    private PluginErrorMessages() {}

    /**
     * Get the error message indicating that the configured Embrace application id is invalid.
     *
     * @return error message for an invalid Embrace application id
     */
    public static String getInvalidAppIdError() {
        return ERROR_INVALID_APP_ID;
    }

    /**
     * Get the error message indicating that the configured Embrace API token is invalid.
     *
     * @return error message for an invalid Embrace API token
     */
    public static String getInvalidApiTokenError() {
        return ERROR_INVALID_API_TOKEN;
    }
}
