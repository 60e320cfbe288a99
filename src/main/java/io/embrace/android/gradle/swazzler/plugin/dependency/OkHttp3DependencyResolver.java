package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class OkHttp3DependencyResolver extends DependencyResolver {
    private static final Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);

    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
    static final String OKHTTP3_ARTIFACT_ID = "okhttp";
    static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
    static final String RETROFIT_ARTIFACT_ID = "retrofit";
    /**
     * Matches versions 0.x to 2.x and 3.0 to 3.2, so "3.2.1" is unsupported while "3.3" and
     * "3.10.0" are supported; "3" alone also counts as supported.
     */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");
    /**
     * Matches 0.x, 1.x and 2.0.x, so "2.0.2" is unsupported while "2.1.0" is supported.
     */
    static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

    final String embraceOkHttp3Sdk;

    boolean didImportDependencies = false;

    public OkHttp3DependencyResolver(Context context) throws DependencyException {
        super(context);
        ConfigStore configStore = context.getConfigStore();
        try {
            this.embraceOkHttp3Sdk = String.format(
                    "%s:%s:%s",
                    configStore.get("embrace", "libraries", "okhttp3", "group"),
                    configStore.get("embrace", "libraries", "okhttp3", "artifact"),
                    configStore.get("embrace", "libraries", "okhttp3", "version"));
        } catch (ConfigStoreException e) {
            throw new DependencyException("Failed to initialize OkHttp3 Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // Imports at most once, and only into a configuration that itself declares a supported
        // OkHttp3 or Retrofit dependency.
        if (!didImportDependencies
                && dependencies.stream().anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {
            logger.info("Importing dependency: " + embraceOkHttp3Sdk);
            dependencies.add(project.getDependencies().create(this.embraceOkHttp3Sdk));
            didImportDependencies = true;
            logger.info("Successfully imported dependency: " + embraceOkHttp3Sdk);
        }
    }

    /**
     * Determines if the provided dependency is considered to be a relevant dependency for the Embrace OkHttp3 library.
     *
     * @param dependency dependency
     * @return {@code true} if relevant dependency; {@code false} if not
     */
    static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {
        return isSupportedOkHttp3Library(dependency) || isSupportedRetrofitLibrary(dependency);
    }

    /**
     * Determines if the dependency is an OkHttp3 library of a supported version.
     *
     * @param dependency dependency
     * @return {@code true} if the provided dependency is a supported OkHttp3 library; {@code false} if not
     */
    static boolean isSupportedOkHttp3Library(Dependency dependency) {
        String version = dependency.getVersion();
        // Blank or dynamic versions are excluded; a version such as "3.+" does not match the
        // unsupported pattern and counts as supported.
        return !StringUtils.isBlank(version)
                && OKHTTP3_GROUP_ID.equals(dependency.getGroup())
                && OKHTTP3_ARTIFACT_ID.equals(dependency.getName())
                && !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    /**
     * Determines if the dependency is a Retrofit library of a supported version.
     *
     * @param dependency dependency
     * @return {@code true} if the provided dependency is a supported Retrofit library; {@code false} if not
     */
    static boolean isSupportedRetrofitLibrary(Dependency dependency) {
        String version = dependency.getVersion();
        return !StringUtils.isBlank(version)
                && RETROFIT_GROUP_ID.equals(dependency.getGroup())
                && RETROFIT_ARTIFACT_ID.equals(dependency.getName())
                && !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
    }
}
