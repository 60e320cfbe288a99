/*
 * Adds the Embrace Volley SDK to a dependency set that declares the Volley library with a version.
 * The constructor builds a group:artifact:version coordinate from three config keys. If any of
 * those keys is missing, it fails with DependencyException. onPreResolve then adds that coordinate
 * to the first matching set it is given. The didImportDependencies flag makes it skip every later
 * set.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class VolleyDependencyResolver extends DependencyResolver {
    private static final Logger logger = Logger.newLogger(VolleyDependencyResolver.class);

    static final String VOLLEY_GROUP_ID = "com.android.volley";
    static final String VOLLEY_ARTIFACT_ID = "volley";

    final String embraceVolleySdk;

    /**
     * Never reset, so the once-only rule holds for the lifetime of this resolver instance.
     */
    boolean didImportDependencies = false;

    public VolleyDependencyResolver(Context context) throws DependencyException {
        super(context);
        ConfigStore configStore = context.getConfigStore();
        try {
            // For example, group io.embrace, artifact android-volley and version 1.0.0 give
            // "io.embrace:android-volley:1.0.0".
            this.embraceVolleySdk = String.format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "volley", "group"),
                    configStore.get("embrace", "libraries", "volley", "artifact"),
                    configStore.get("embrace", "libraries", "volley", "version"));
        } catch (ConfigStoreException e) {
            throw new DependencyException("Failed to initialize Volley Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // Imports at most once, and only into a configuration that itself declares Volley.
        if (!didImportDependencies
                && dependencies.stream().anyMatch(VolleyDependencyResolver::isVolleyLibrary)) {
            logger.info("Importing dependency: " + embraceVolleySdk);
            // create turns the coordinate text into a dependency; adding it before resolution lets
            // Gradle resolve it with the declared ones.
            dependencies.add(project.getDependencies().create(this.embraceVolleySdk));
            didImportDependencies = true;
            logger.info("Successfully imported dependency: " + embraceVolleySdk);
        }
    }

    /**
     * @param dependency dependency
     * @return {@code true} if the dependency is the Volley library with a version; {@code false} if not
     */
    static boolean isVolleyLibrary(Dependency dependency) {
        // A null or blank version rules the dependency out, so a versionless
        // com.android.volley:volley declaration does not trigger the import.
        return !StringUtils.isBlank(dependency.getVersion())
                && VOLLEY_GROUP_ID.equals(dependency.getGroup())
                && VOLLEY_ARTIFACT_ID.equals(dependency.getName());
    }
}
