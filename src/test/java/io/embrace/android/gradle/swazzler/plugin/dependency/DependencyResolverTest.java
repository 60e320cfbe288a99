/*
 * Tests the resolvers that add a support library to a configuration's dependencies just before it
 * resolves. Each call to resolve creates a new configuration on the shared test project, fills it
 * with the given notations and passes its DependencySet to onPreResolve. The test then checks
 * whether the library artifact was added. A resolver instance adds its library to one
 * configuration at most, so later matching sets do not get it; a new resolver starts over.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.TestContexts;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;
import org.junit.Test;

public class DependencyResolverTest {

    final Context context;
    final Project project;

    public DependencyResolverTest() throws Exception {
        context = TestContexts.newContext();
        project = context.getProject();
    }

    /** Offers a new configuration that declares the given dependencies to the resolver. */
    DependencySet resolve(DependencyResolver resolver, String... notations) {
        // Names follow the current configuration count (c0, c1 and so on), so each call gets a
        // name not yet taken.
        DependencySet dependencies = project.getConfigurations().create("c" + project.getConfigurations().size())
            .getDependencies();
        for (String notation : notations) dependencies.add(project.getDependencies().create(notation));
        resolver.onPreResolve(project, dependencies);
        return dependencies;
    }

    static boolean declares(DependencySet dependencies, String artifact) {
        // Matches on group and artifact name only; the version is ignored.
        return dependencies.stream().anyMatch(d -> "io.embrace".equals(d.getGroup()) && artifact.equals(d.getName()));
    }

    @Test
    public void okHttp3LibraryIsAddedOnceForOkHttp33OrRetrofit21AndUp() throws Exception {
        OkHttp3DependencyResolver resolver = new OkHttp3DependencyResolver(context);

        // Below the thresholds nothing is added: okhttp 3.2.0, retrofit 2.0.2 and an okhttp
        // notation with no version.
        assertFalse(declares(resolve(resolver, "com.squareup.okhttp3:okhttp:3.2.0"), "android-okhttp3"));
        assertFalse(declares(resolve(resolver, "com.squareup.retrofit2:retrofit:2.0.2"), "android-okhttp3"));
        assertFalse(declares(resolve(resolver, "com.squareup.okhttp3:okhttp"), "android-okhttp3"));
        // 3.10.0 qualifies, so versions are compared by number in each part. As text, 3.10 would
        // sort below 3.3.
        assertTrue(declares(resolve(resolver, "com.squareup.okhttp3:okhttp:3.10.0"), "android-okhttp3"));
        // Already imported: no second configuration gains it.
        assertFalse(declares(resolve(resolver, "com.squareup.okhttp3:okhttp:3.3.0"), "android-okhttp3"));

        // A fresh resolver has added nothing yet, so retrofit 2.1.0 gets the library.
        assertTrue(declares(resolve(new OkHttp3DependencyResolver(context), "com.squareup.retrofit2:retrofit:2.1.0"),
            "android-okhttp3"));
    }

    @Test
    public void volleyLibraryIsAddedOnceWhereVolleyIsDeclared() throws Exception {
        VolleyDependencyResolver resolver = new VolleyDependencyResolver(context);

        // OkHttp alone does not bring in the Volley library.
        assertFalse(declares(resolve(resolver, "com.squareup.okhttp3:okhttp:3.3.0"), "android-volley"));
        DependencySet volley = resolve(resolver, "com.android.volley:volley:1.1.1");
        assertTrue(declares(volley, "android-volley"));
        // A second pass over the same set adds nothing, leaving volley and its library as the only
        // two entries.
        resolver.onPreResolve(project, volley);
        assertEquals(2, volley.size());
    }

    @Test
    public void coreLibraryIsAddedToTheFirstConfigurationOnly() throws Exception {
        EmbraceSdkDependencyResolver resolver = new EmbraceSdkDependencyResolver(context);

        // The core library needs no matching dependency: the first configuration gets it even when
        // empty, and the next one does not.
        assertTrue(declares(resolve(resolver), "android-sdk"));
        assertFalse(declares(resolve(resolver), "android-sdk"));
    }
}
