/*
 * Appends the rule set bundled in the plugin's resources at /config/proguard/proguard-rules.pro to
 * the variant's aapt_rules.txt under build/intermediates/proguard-rules, next to the rules aapt
 * generated there. The task has no onInit of its own and depends on the variant that
 * GradleTask.init sets.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Gradle task for injecting Proguard ruleset into the build process.
 */
public class ProguardRulesInjectionTask
        extends GradleTask {

    public static final String NAME = "proguardRulesInjection";

    private static final Logger logger = Logger.newLogger(ProguardRulesInjectionTask.class);

    /**
     * @see GradleTask#onExecute()
     */
    @Override
    public void onExecute() {
        // The path is built from the project directory plus a fixed "build" folder. For flavor
        // "free" and type "debug" it ends in proguard-rules/free/debug/aapt_rules.txt.
        final String aaptFilePath = String.format(
                "%s/build/intermediates/proguard-rules/%s/aapt_rules.txt",
                getProject().getProjectDir().getPath(),
                getBuildTypeRoute());

        // append our proguard rules into aapt rules
        try (
                final OutputStream aaptRulesOutputStream = new FileOutputStream(new File(aaptFilePath), true);
                final PrintWriter aaptRulesWriter = new PrintWriter(aaptRulesOutputStream)
        ) {
            aaptRulesWriter.append(FileUtils.readFileFromResources("/config/proguard/proguard-rules.pro"));
        } catch (IOException e) {
            throw new SwazzlerException(
                    "An error occurred while attempting to inject Proguard rules.",
                    e
            );
        }

        logger.info("Successfully injected Proguard rules.");
    }

    /**
     * @return  Directory structure route for current build type.
     */
    String getBuildTypeRoute() {
        // Same layout rule as the mapping folder: "flavor/buildType", or just "buildType" when the
        // flavor name is blank.
        return StringUtils.isBlank(variant.getFlavorName()) ?
                variant.getBuildType().getName() :
                String.format("%s/%s",
                        variant.getFlavorName(),
                        variant.getBuildType().getName());
    }
}
