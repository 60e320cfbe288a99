/*
 * Writes a build-info.json file into the variant's intermediate assets directory. onInit captures
 * the app id, build id and the BuildConfig package. onExecute picks whichever assets directory
 * layout exists and writes a JSON object holding those values plus selected BuildConfig constants.
 * The constants are read by loading the compiled BuildConfig class through a URLClassLoader over
 * the intermediate class directories and reading its static fields by reflection, so that class
 * must already be compiled when the task runs.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class ResourceInjectionTask<Variant extends BaseVariant>
        extends GradleTask<Variant> {

    public static final String NAME = "resourceInjection";

    static final String BUILD_INFO_APP_ID = "app-id";
    static final String BUILD_INFO_BUILD_ID = "build-id";
    static final String BUILD_INFO_PROJECT_PACKAGE = "project-package";
    static final String BUILD_INFO_BUILD_CONFIG = "build-config";
    static final String FILE_BUILD_INFO_JSON = "build-info.json";

    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    String appId;
    String buildId;
    String projectPackage;

    /**
     * Lists the BuildConfig field names that are copied. The map turns each constant's name into
     * its JSON key, for example VERSION_CODE becomes version-code.
     */
    enum BuildConfigField {
        APPLICATION_ID,
        BUILD_TYPE,
        DEBUG,
        FLAVOR,
        VERSION_CODE,
        VERSION_NAME;

        private static final Map<String, String> buildConfigFields = new HashMap<>();

        static {
            buildConfigFields.put(APPLICATION_ID.name(), "application-id");
            buildConfigFields.put(BUILD_TYPE.name(), "build-type");
            buildConfigFields.put(DEBUG.name(), "debug");
            buildConfigFields.put(FLAVOR.name(), "flavor");
            buildConfigFields.put(VERSION_CODE.name(), "version-code");
            buildConfigFields.put(VERSION_NAME.name(), "version-name");
        }

        /**
         * Returns null for any field name that is not listed, and getBuildConfigFields uses that
         * null to skip the field.
         */
        static String parseFromString(final String buildConfigField) {
            return buildConfigFields.get(buildConfigField);
        }
    }

    @Override
    public void onInit(final Context context, final Variant variant) {
        String errorMsg = null;
        final SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

        this.appId = swazzlerExtension.getAppId().getOrNull();
        this.buildId = context.getBuildInfo(variant).getBuildId();
        // The package BuildConfig is generated in, which is the manifest's package and not the
        // application id.
        this.projectPackage = variant.getGenerateBuildConfig().getBuildConfigPackageName();

        // Unlike the upload task, this task needs no API token. A blank app id is logged and then
        // thrown; a blank build id throws without logging.
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getInvalidAppIdError();
        } else if (StringUtils.isBlank(buildId)) {
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    @Override
    public void onExecute() {
        try {
            // Checks the build id again and also the package, which onInit never validates. A
            // blank package would give getBuildConfigClass a class name with no package.
            if (StringUtils.isBlank(buildId)) {
                throw new IllegalStateException("Build Id has not been defined.");
            } else if (StringUtils.isBlank(projectPackage)) {
                throw new IllegalStateException("Project Package has not been defined.");
            }

            writeBuildInfoFile();
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            throw new SwazzlerException(
                    "Failed injecting build-info file.",
                    e
            );
        }
    }

    void writeBuildInfoFile() throws FileNotFoundException, UnsupportedEncodingException {
        final String buildTypePathForm = getBuildTypePathForm();
        final String intermediatesDirPath = getProject().getProjectDir().getPath() + "/build/intermediates";

        final File buildInfoFile;
        // The assets layout is tried first: <intermediates>/assets/free/debug/build-info.json.
        // Failing that, for variant freeDebug it uses
        // merged_assets/freeDebug/mergeFreeDebugAssets/out/build-info.json. If neither directory
        // exists, nothing is written.
        if ((new File(intermediatesDirPath + "/assets")).exists()) {
            buildInfoFile = new File(
                    String.format(
                            "%s/assets/%s/%s",
                            intermediatesDirPath,
                            buildTypePathForm,
                            FILE_BUILD_INFO_JSON));
        } else if ((new File(intermediatesDirPath + "/merged_assets")).exists()) {
            buildInfoFile = new File(
                    String.format(
                            "%s/merged_assets/%s/merge%sAssets/out/%s",
                            intermediatesDirPath,
                            variant.getName(),
                            StringUtils.capitalize(variant.getName()),
                            FILE_BUILD_INFO_JSON));
        } else {
            throw new TaskException("Failed to write build info file because asset directory could not be found.");
        }

        // The boolean result is ignored. If the directories cannot be created, the PrintWriter
        // below fails with FileNotFoundException.
        buildInfoFile.getParentFile().mkdirs();

        // PrintWriter truncates an existing file, so a rerun replaces the earlier contents rather
        // than appending to them.
        try (final PrintWriter writer = new PrintWriter(buildInfoFile, StandardCharsets.UTF_8.toString())) {
            writer.println(
                    generateBuildInfoContent()
            );
        }

        logger.info("Successfully wrote Embrace build info file into project.");
    }

    String generateBuildInfoContent() {
        final JSONObject buildInfoJson = new JSONObject();
        buildInfoJson.put(BUILD_INFO_APP_ID, appId);
        buildInfoJson.put(BUILD_INFO_BUILD_ID, buildId);
        buildInfoJson.put(BUILD_INFO_PROJECT_PACKAGE, projectPackage);
        // The build-config entry is a nested JSON object, not a string.
        buildInfoJson.put(BUILD_INFO_BUILD_CONFIG, getBuildConfigFields());

        return buildInfoJson.toString();
    }

    @SuppressWarnings("unchecked")
    JSONObject getBuildConfigFields() {
        final JSONObject buildConfigJson = new JSONObject();

        try {
            // inject values from BuildConfig class
            final Class buildConfigClass = getBuildConfigClass();
            // get(null) reads the static value and boxes primitives, so for example VERSION_CODE
            // becomes an Integer and DEBUG a Boolean. Fields not in the list are ignored.
            for (Field field : buildConfigClass.getDeclaredFields()) {
                final String buildConfigField = BuildConfigField.parseFromString(field.getName());

                if (buildConfigField != null) {
                    buildConfigJson.put(buildConfigField, field.get(null));
                }
            }

            return buildConfigJson;
        } catch (IllegalAccessException e) {
            throw new SwazzlerException(
                    "Failed loading BuildConfig fields",
                    e);
        }
    }

    Class getBuildConfigClass() {
        try {
            // Two roots are searched: classes/<flavor>/<type>/ and
            // javac/<variant>/compile<Variant>JavaWithJavac/classes/, for example
            // javac/freeDebug/compileFreeDebugJavaWithJavac/classes/. The trailing slash makes
            // URLClassLoader treat each URL as a directory and not as a jar.
            final URL[] sourcePaths = new URL[2];
            final String baseSourcepath = String.format(
                    "file://%s/build/intermediates",
                    getProject().getProjectDir().getPath());

            sourcePaths[0] = new URL(String.format(
                    "%s/classes/%s/",
                    baseSourcepath,
                    getBuildTypePathForm()));

            sourcePaths[1] = new URL(String.format(
                    "%s/javac/%s/compile%sJavaWithJavac/classes/",
                    baseSourcepath,
                    variant.getName(),
                    StringUtils.capitalize(variant.getName())));

            // The class is initialized before the loader is closed, so its fields can still be read.
            try (URLClassLoader loader = new URLClassLoader(sourcePaths)) {
                // For package com.example.app this loads com.example.app.BuildConfig. This
                // constructor makes the system class loader the parent, so a class of that name
                // visible there would be found first.
                return Class.forName(String.format("%s.BuildConfig", projectPackage), true, loader);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new SwazzlerException("Failed while locating BuildConfig file",
                    e
            );
        }
    }

    /**
     * For example, flavor "free" and type "debug" give "free/debug", and a blank flavor gives just
     * "debug". The result is used both for the assets path and for the classes path.
     */
    String getBuildTypePathForm() {
        final String buildTypeName = variant.getBuildType().getName();
        final String flavorName = variant.getFlavorName();

        return StringUtils.isBlank(flavorName) ? buildTypeName : String.format("%s/%s", flavorName, buildTypeName);
    }
}
