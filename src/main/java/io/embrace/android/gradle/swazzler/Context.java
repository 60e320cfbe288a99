package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

/**
 * Contains all of the global application context objects that must be shared between the plugin
 * tasks and behaviors.
 *
 */
public final class Context {

    private final static Logger logger = Logger.newLogger(Context.class);

    final ConfigStore configStore;
    final SwazzlerExtension swazzlerExtension;
    final Project project;
    final OkHttpClient okHttpClient;
    /**
     * Keyed by the variant object itself, so lookups only match the same BaseVariant instance or
     * one equal to it. At most one BuildInfo is held per variant.
     */
    final Map<BaseVariant, BuildInfo> buildInfos = new HashMap<>();

    /**
     * Creates a new Context instance.
     *
     * @param configStore       ConfigStore instance, may not be null
     * @param project           Gradle Project instance, may not be null
     * @param swazzlerExtension swazzler global extension instance, may not be null
     * @param okHttpClient      OkHttp3 client instance, may not be null
     */
    public Context(ConfigStore configStore, Project project, SwazzlerExtension swazzlerExtension,
        OkHttpClient okHttpClient) {
        // All four arguments are checked before any field is assigned. A null argument therefore
        // fails construction, and no partly filled Context is created.
        Validate.notNull(configStore, "ConfigStore is null.");
        Validate.notNull(project, "Project is null.");
        Validate.notNull(swazzlerExtension, "SwazzlerExtension is null.");
        Validate.notNull(okHttpClient, "OkHttp3 client is null.");

        this.configStore = configStore;
        this.project = project;
        this.swazzlerExtension = swazzlerExtension;
        this.okHttpClient = okHttpClient;
    }

    public ConfigStore getConfigStore() { return this.configStore; }

    public Project getProject() { return this.project; }

    public SwazzlerExtension getSwazzlerExtension() { return this.swazzlerExtension; }

    public OkHttpClient getOkHttpClient() { return this.okHttpClient; }

    /**
     * Finds the BuildInfo associated with the input BaseVariant instance.
     *
     * @param variant BaseVariant instance, may not be null
     * @return BuildInfo instance
     */
    public BuildInfo getBuildInfo(BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        // Returns null when no BuildInfo has been registered for this variant. Callers must handle
        // that case.
        return this.buildInfos.get(variant);
    }

    /**
     * Registers the input BuildInfo instance with the Context. Once registered, this BuildInfo
     * instance will be accessible via the getBuildInfo(variant) method.
     *
     * @param buildInfo BuildInfo instance, may not be null
     */
    public void registerBuildInfo(BuildInfo buildInfo) {
        Validate.notNull(buildInfo, "BuildInfo is null.");
        // The variant reported by the BuildInfo is the key. Registering a second BuildInfo for the
        // same variant replaces the first one.
        this.buildInfos.put(buildInfo.getVariant(), buildInfo);
        logger.info(String.format("Registered BuildInfo: %s.", buildInfo));
    }

}
