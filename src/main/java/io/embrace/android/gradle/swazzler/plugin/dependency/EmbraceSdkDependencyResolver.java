/*
 * Adds the core SDK library to the project's dependencies once per resolver instance, with no
 * condition on what is already declared; its group:artifact:version coordinates are read from the
 * ConfigStore at construction.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

public class EmbraceSdkDependencyResolver extends DependencyResolver {
    private static final Logger logger = Logger.newLogger(EmbraceSdkDependencyResolver.class);

    final String embraceSdk;

    /**
     * Set after the first import and never reset, so repeated pre-resolve calls on the same
     * instance add nothing more.
     */
    boolean didImportDependencies = false;

    public EmbraceSdkDependencyResolver(Context context) throws DependencyException {
        super(context);
        ConfigStore configStore = context.getConfigStore();
        try {
            // The three `embrace.libraries.core` values are joined into one group:artifact:version
            // notation; a ConfigStoreException from any of these lookups is rethrown as
            // DependencyException.
            embraceSdk = String.format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "core", "group"),
                    configStore.get("embrace", "libraries", "core", "artifact"),
                    configStore.get("embrace", "libraries", "core", "version"));
        } catch (ConfigStoreException e) {
            throw new DependencyException("Failed to initialize Embrace SDK Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // Only the first set passed in receives the library. DependencyManager passes api, then
        // compile, then implementation, so the library goes into api when that configuration
        // exists, otherwise compile, otherwise implementation.
        if (!didImportDependencies) {
            logger.info("Importing dependency: " + embraceSdk);
            dependencies.add(project.getDependencies().create(embraceSdk));
            didImportDependencies = true;
            logger.info("Successfully imported dependency: " + embraceSdk);
        }
    }
}
