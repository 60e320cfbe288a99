/*
 * Wires the plugin into a Gradle build when it is applied. It creates the `embrace` DSL extension
 * and loads default settings from a bundled YAML resource into a ConfigStore. It then bundles
 * both, with the project and an HTTP client, into one shared Context. That Context goes to a
 * DependencyManager, which holds three resolvers and is registered as a Gradle
 * dependency-resolution listener, and to the Swazzle transform registered on the Android
 * extension. Per-variant tasks are registered only when the Android application plugin is present,
 * and any failure during setup surfaces as a single SwazzlerException wrapping the cause.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import okhttp3.OkHttpClient;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Main entry point into the plugin.
 *
 * <p>Creates the build {@link Context}, registers the dependency resolvers, the Swazzle transform and, for
 * application projects, the per-variant tasks.
 */
public final class SwazzlerPlugin implements Plugin<Project> {
    /**
     * Name under which the DSL extension is exposed to build scripts, so its settings are written
     * in an `embrace { }` block.
     */
    static final String EXTENSION_EMBRACE = "embrace";
    /**
     * Project property holding the Android plugin's extension, which is cast to BaseExtension
     * during setup.
     */
    static final String PROPERTY_KEY_ANDROID = "android";
    /**
     * Classpath resource with the default settings; it must be loaded before the resolvers are
     * built, because their constructors read library coordinates from the ConfigStore.
     */
    static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    @Override
    public void apply(Project project) throws SwazzlerException {
        logger.info("Linking Embrace.io swazzling operations into build process.");

        // Every setup step sits in this one try, so any exception is rethrown as
        // SwazzlerException; that includes a missing android property, which fails when the
        // transform is registered, and one of the wrong type, which fails at the cast.
        try {
            ConfigStore configStore = new ConfigStore();

            // Create extension DSL object.
            SwazzlerExtension swazzlerExtension =
                    project.getExtensions().create(EXTENSION_EMBRACE, SwazzlerExtension.class, project);

            // Load default configurations.
            configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));

            // Create build context.
            Context context = new Context(configStore, project, swazzlerExtension, new OkHttpClient());

            // Get Android extension object.
            BaseExtension androidExtension = (BaseExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);

            // Register dependency manager.
            DependencyManager dependencyManager = new DependencyManager(context);

            logger.info("Registering dependency resolvers.");
            // The manager calls the resolvers in the order they are added here on each resolution
            // hook.
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(context));
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(context));
            dependencyManager.addDependencyResolver(new VolleyDependencyResolver(context));

            // Register dependency manager as a dependency resolution listener.
            project.getGradle().addListener(dependencyManager);
            logger.info("Successfully registered dependency resolvers.");

            // Register transform.
            logger.info("Registering Swazzle transform.");
            androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
            logger.info("Successfully registered Swazzle transform.");

            // Register tasks.
            if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
                // The cast to AppExtension is reached only when the application plugin is applied;
                // other Android modules still get the transform but no variant tasks.
                AppExtension androidAppExtension = (AppExtension) androidExtension;

                logger.info("Executing task registration actions.");
                // all() runs the action for variants that already exist and for any added later,
                // so each application variant gets its tasks wherever it is created.
                androidAppExtension.getApplicationVariants().all(new TaskRegistrationAction<>(context, androidAppExtension));
                logger.info("Successfully completed task registration.");
            }

        } catch (Exception e) {
            throw new SwazzlerException(
                    "An exception was thrown while establishing the swazzler process.", e);
        }

        logger.info("Successfully linked Embrace.io swazzling operations into build process.");
    }
}
