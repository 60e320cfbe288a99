/*
 * Runs once per Android build variant to record that variant's build info in the shared Context
 * and hook three custom tasks into its task graph. Each registration looks up the Android tasks it
 * must be ordered against, using names built from the capitalized variant name. It then creates
 * its own task through GradleTask.createTask and wires dependsOn or finalizedBy links. When a
 * looked-up task does not exist, the UnknownTaskException is caught and only that one registration
 * is skipped with an info log, leaving the other two unaffected.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardRulesInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;

final class TaskRegistrationAction<Variant extends BaseVariant, AndroidExtension extends BaseExtension>
        implements Action<Variant> {
    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);

    /**
     * Shared build context; it supplies the Project whose task container is searched and is passed
     * to every task created here.
     */
    final Context context;
    final AndroidExtension androidExtension;

    /**
     * Both arguments are required; commons-lang Validate.notNull throws NullPointerException at
     * construction, rather than failing later on a variant.
     */
    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Extension is null.");

        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public void execute(Variant variant) {
        // An explicit IllegalArgumentException here keeps a null variant from reaching BuildInfo
        // or the task name formatting.
        if (variant == null) {
            throw new IllegalArgumentException("Variant is null.");
        }

        // Build info is recorded in the Context before any of the variant's tasks is created.
        context.registerBuildInfo(new BuildInfo(variant));
        registerResourceInjectionTask(variant);
        registerProguardRulesInjectionTask(variant);
        registerProguardArtifactUploadTask(variant);
    }

    void registerResourceInjectionTask(Variant variant) {
        try {
            // The resource injection runs after Java compilation and before Java resources are processed.
            Task processJavaResTask = context.getProject().getTasks()
                    .getByName(String.format("process%sJavaRes", StringUtils.capitalize(variant.getName())));
            Task compileJavaWithJavacTask = context.getProject().getTasks()
                    .getByName(String.format("compile%sJavaWithJavac", StringUtils.capitalize(variant.getName())));
            ResourceInjectionTask resourceInjectionTask =
                    GradleTask.createTask(context, ResourceInjectionTask.NAME, ResourceInjectionTask.class, variant);

            // Inject the dependencies.
            resourceInjectionTask.dependsOn(compileJavaWithJavacTask);
            processJavaResTask.dependsOn(resourceInjectionTask);
            logger.info("Successfully registered Gradle task: " + resourceInjectionTask.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                    ResourceInjectionTask.NAME,
                    variant.getName()));
        }
    }

    void registerProguardRulesInjectionTask(Variant variant) {
        try {
            // For variant `release` this resolves to
            // `transformClassesAndResourcesWithProguardForRelease`; when no task by that name
            // exists, this registration is skipped.
            Task proguardTask = context.getProject()
                    .getTasks()
                    .getByName(String.format(
                            "transformClassesAndResourcesWithProguardFor%s",
                            StringUtils.capitalize(variant.getName())));
            ProguardRulesInjectionTask proguardRulesInjectionTask = GradleTask.createTask(
                    context, ProguardRulesInjectionTask.NAME, ProguardRulesInjectionTask.class, variant);

            // Inject the dependencies.
            proguardTask.dependsOn(proguardRulesInjectionTask);
            // With the dependsOn above, ProGuard waits for the injection task, and requesting the
            // injection task alone also schedules ProGuard after it as a finalizer.
            proguardRulesInjectionTask.finalizedBy(proguardTask);
            logger.info("Successfully registered Gradle task: " + proguardRulesInjectionTask.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                    ProguardRulesInjectionTask.NAME,
                    variant.getName()));
        }
    }

    void registerProguardArtifactUploadTask(Variant variant) {
        try {
            // This is the same task name lookup as in the rules injection registration; it is
            // repeated here so this registration can be skipped on its own.
            Task proguardTask = context.getProject()
                    .getTasks()
                    .getByName(String.format(
                            "transformClassesAndResourcesWithProguardFor%s",
                            StringUtils.capitalize(variant.getName())));
            ProguardArtifactUploadTask proguardArtifactUploadTask = GradleTask.createTask(
                    context, ProguardArtifactUploadTask.NAME, ProguardArtifactUploadTask.class, variant);

            // Inject the dependencies.
            proguardArtifactUploadTask.dependsOn(proguardTask);
            // The upload both depends on and finalizes ProGuard, so running ProGuard schedules the
            // upload after it without the upload being requested directly.
            proguardTask.finalizedBy(proguardArtifactUploadTask);
            logger.info("Successfully registered Gradle task: " + proguardArtifactUploadTask.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format(
                    "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                    ProguardArtifactUploadTask.NAME,
                    variant.getName()));
        }
    }
}
