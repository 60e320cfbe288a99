/*
 * Holds the two string settings, app id and API token, that the plugin's tasks read with
 * getOrNull. Both are created through the project's ObjectFactory, so they start unset and are
 * filled in from the build script.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

public class SwazzlerExtension {

    final Property<String> appId;
    final Property<String> apiToken;

    /**
     * Any failure while creating the properties is wrapped in ExtensionException, so callers only
     * have to handle that one checked type.
     */
    public SwazzlerExtension(Project project) throws ExtensionException {
        final ObjectFactory objectFactory = project.getObjects();

        try {
            this.appId = objectFactory.property(String.class);
            this.apiToken = objectFactory.property(String.class);
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing SwazzlerExtension instance.", e);
        }
    }

    public Property<String> getAppId() {
        return appId;
    }

    public Property<String> getApiToken() {
        return apiToken;
    }
}
