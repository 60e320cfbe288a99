/*
 * Collects dependency resolvers and drives them from Gradle's dependency-resolution callbacks. At
 * construction it captures the dependency sets of the project's `api`, `compile` and
 * `implementation` configurations, keeping null for any that do not exist yet. On each hook, every
 * resolver is called with each captured set in that fixed order. During afterResolve the manager
 * unregisters itself, so later resolutions no longer reach the resolvers.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

/** Handles dependency resolution related duties. */
public class DependencyManager implements DependencyResolutionListener {
    static final String CONFIGURATION_API = "api";
    static final String CONFIGURATION_COMPILE = "compile";
    static final String CONFIGURATION_IMPLEMENTATION = "implementation";

    final Context context;
    final DependencySet apiDependencies;
    final DependencySet compileDependencies;
    final DependencySet implementationDependencies;
    /**
     * Filled during plugin setup, before the manager is registered as a listener, and read in
     * insertion order on each hook.
     */
    final List<DependencyResolver> resolvers = new ArrayList<>();

    public DependencyManager(Context context) throws DependencyException {
        try {
            Validate.notNull(context, "Context is null.");

            this.context = context;
            ConfigurationContainer configContainer = context.getProject().getConfigurations();

            // findByName returns null for an absent configuration, which avoids getByName
            // throwing; for example, a project without `compile` keeps compileDependencies null,
            // and resolvers never receive that set.
            this.apiDependencies = configContainer.findByName(CONFIGURATION_API) != null
                    ? configContainer.getByName(CONFIGURATION_API).getDependencies()
                    : null;

            this.compileDependencies = configContainer.findByName(CONFIGURATION_COMPILE) != null
                    ? configContainer.getByName(CONFIGURATION_COMPILE).getDependencies()
                    : null;

            this.implementationDependencies = configContainer.findByName(CONFIGURATION_IMPLEMENTATION) != null
                    ? configContainer.getByName(CONFIGURATION_IMPLEMENTATION).getDependencies()
                    : null;
        } catch (Exception e) {
            // Any failure here, including the null-context check, reaches the caller as a
            // DependencyException.
            throw new DependencyException("An exception was thrown while initializing the DependencyManager.", e);
        }
    }

    /**
     * Add a dependency resolver.
     *
     * @param resolver dependency resolver
     */
    public synchronized void addDependencyResolver(DependencyResolver resolver) {
        if (resolver == null) {
            throw new IllegalArgumentException("Dependency resolver is null.");
        }
        resolvers.add(resolver);
    }

    @Override
    public void beforeResolve(ResolvableDependencies dependencies) {
        Project project = context.getProject();
        // The ResolvableDependencies argument is not used: whichever configuration is being
        // resolved, resolvers act on the captured sets, so anything they add goes into those
        // declared configurations.
        resolvers.forEach(resolver -> {
            if (apiDependencies != null) {
                resolver.onPreResolve(project, apiDependencies);
            }

            if (compileDependencies != null) {
                resolver.onPreResolve(project, compileDependencies);
            }

            if (implementationDependencies != null) {
                resolver.onPreResolve(project, implementationDependencies);
            }
        });
    }

    @Override
    public void afterResolve(ResolvableDependencies dependencies) {
        Project project = context.getProject();
        resolvers.forEach(resolver -> {
            if (apiDependencies != null) {
                resolver.onPostResolve(project, apiDependencies);
            }

            if (compileDependencies != null) {
                resolver.onPostResolve(project, compileDependencies);
            }

            if (implementationDependencies != null) {
                resolver.onPostResolve(project, implementationDependencies);
            }
        });

        // Removing the listener after the post hooks keeps the resolvers from running again for
        // later configuration resolutions in the same build.
        project.getGradle().removeListener(this);
    }
}
