package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * Base type of the resolvers that DependencyManager calls before and after dependency resolution,
 * once for each present configuration.
 */
public abstract class DependencyResolver {

    final Context context;

    public DependencyResolver(Context context) {
        // Fails fast with a NullPointerException, so subclasses can rely on the context being
        // non-null.
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    /**
     * Both hooks do nothing by default, so a subclass overrides only the phase it needs.
     */
    public void onPreResolve(Project project, DependencySet dependencies) {
        // override to change the dependencies before they are resolved.
    }

    public void onPostResolve(Project project, DependencySet dependencies) {
        // override to act on the dependencies after they were resolved.
    }
}
