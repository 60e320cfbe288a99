package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Base implementation that should be extended by all gradle tasks.
 *
 * @param <Variant>  Variant type for the task.
 */
public abstract class GradleTask<Variant extends BaseVariant> extends DefaultTask {

    protected Context context;
    protected Variant variant;

    /**
     * Initializes the task by setting up class fields and propagating to onInit(Context, Variant) method.
     * This allows derived types to execute their own initialization methods without the need to break anything.
     *
     * @param context   Plugin context instance.
     * @param variant   Variant instance defining the target variant.
     * @throws TaskException
     */
    void init(final Context context, final Variant variant) throws TaskException {
        // Both checks run before any field is set, so a null argument leaves the task
        // uninitialized and never reaches onInit.
        Validate.notNull(context, "Context is null.");
        Validate.notNull(variant, "Variant is null.");

        this.context = context;
        this.variant = variant;
        // Fields are assigned before onInit so overrides can already use this.context and
        // this.variant.
        try {
            onInit(context, variant);
        } catch (Exception e) {
            // Every exception from onInit, including a TaskException, is wrapped again with the
            // task name.
            throw new TaskException("An exception was thrown while initializing task: " + getName(), e);
        }
    }

    /**
     * Function that should be overridden by derived types so as to initialize context or variant specific value such
     * as fields or properties that the concrete type depends on.
     *
     * @param context   Plugin context instance.
     * @param variant   Variant instance defining the target variant.
     * @throws Exception
     */
    public void onInit(Context context, Variant variant) throws Exception {
        // override to add initialization functionality to task types.
    }

    /**
     * Main task method where the implementation should be added. This method is annotated with TaskAction and
     * annotation processor will pick it up and execute the action.
     */
    @TaskAction
    public abstract void onExecute();

    /**
     * Utility method for creating gradle task instances and configuring them with required context and variant.
     *
     * @param context   Plugin context instance.
     * @param taskName  Name of the target task type.
     * @param taskType  Class reference of the target task type.
     * @param variant   Variant instance defining the target variant.
     * @param <T>       Type of the target task.
     * @return          Task instance of target T type.
     */
    public static <T extends GradleTask, Variant extends BaseVariant> T createTask(final Context context,
                                                                                  final String taskName,
                                                                                  final Class<T> taskType,
                                                                                  final Variant variant) {
        Validate.notNull(context, "Context is null.");
        Validate.notBlank(taskName, "Task name is null or blank.");
        Validate.notNull(taskType, "Task class reference is null.");
        Validate.notNull(variant, "Variant is null.");

        // The variant name is appended so each variant gets its own task, e.g.
        // "proguardArtifactUpload" with variant "freeRelease" becomes
        // "proguardArtifactUploadFreeRelease"; creating the same name twice makes Gradle fail.
        final T task = context.getProject().getTasks().create(taskName + StringUtils.capitalize(variant.getName()), taskType);
        task.init(context, variant);
        return task;
    }
}
