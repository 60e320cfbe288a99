/*
 * Uploads the variant's Proguard mapping.txt to a symbol-store HTTP endpoint as a multipart form.
 * onInit runs once through GradleTask.init, before the task executes. It builds the upload URL
 * from the config store, reads the app id and API token from the extension and the build id for
 * the variant, and rejects blank values. onExecute then finds the mapping file under the build
 * directory and posts it with those three values, using the context's shared OkHttp client. Any
 * failure during execution, including a missing file or a non-2xx response, surfaces as a
 * TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class ProguardArtifactUploadTask<Variant extends BaseVariant>
        extends GradleTask<Variant> {

    public static final String NAME = "proguardArtifactUpload";

    private static final Logger logger = Logger.newLogger(ProguardArtifactUploadTask.class);

    /**
     * Filename sent in the file part of the form, whatever the file is called on disk.
     */
    static final String FILE_NAME_MAPPING_TXT = "mapping.txt";

    /**
     * Form field names used in the multipart body built by uploadMappingFile.
     */
    static final String KEY_APP_ID = "app";
    static final String KEY_API_TOKEN = "token";
    static final String KEY_BUILD_ID = "id";
    static final String KEY_MAPPING_FILE = "file";
    static final String VALUE_SYMBOL_TYPE_PROGUARD = "proguard";

    /**
     * Set by onInit and read by onExecute and uploadMappingFile. They stay null if init has not
     * run.
     */
    String appId;
    String apiToken;
    String buildId;
    String urlSymbolUpload;

    @Override
    public void onInit(final Context context, final Variant variant) throws ConfigStoreException {
        String errorMsg = null;

        final SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

        // initialize symbol upload URL
        this.urlSymbolUpload = String.format(
                "https://%s/v2/store/proguard",
                context.getConfigStore().get(
                        "embrace",
                        "services",
                        "symbol-store",
                        "host"));

        this.appId = swazzlerExtension.getAppId().getOrNull();
        this.apiToken = swazzlerExtension.getApiToken().getOrNull();
        this.buildId = context.getBuildInfo(variant).getBuildId();

        // The checks run in order, so only the first blank value is reported: a blank app id is
        // reported ahead of a blank token. A blank build id throws at once, without going through
        // the error log below.
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getInvalidAppIdError();
        } else if (StringUtils.isBlank(apiToken)) {
            errorMsg = PluginErrorMessages.getInvalidApiTokenError();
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
            logger.info(String.format(
                    "Starting Proguard artifact upload task {app-id=%s, build-id=%s}.",
                    appId,
                    buildId));

            // null here means nothing exists at the path built by getMappingFileForBuild, for
            // example when minification did not produce a mapping for this variant.
            final File mappingFile = this.getMappingFileForBuild();
            if (mappingFile == null) {
                throw new TaskException("Failed to locate Proguard symbol mapping file.");
            }
            logger.info("Retrieved Proguard symbol mapping file: " + mappingFile);

            uploadMappingFile(mappingFile);
            logger.info("Proguard symbol mapping file was successfully uploaded.");

        } catch (Exception e) {
            // Every failure is wrapped, including the TaskExceptions thrown above, so the original
            // message stays in the cause chain.
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    /**
     * Uses embrace server to upload the mapping file for given mapping symbol type.
     *
     * @param file              Mapping file.
     * @throws IOException
     */
    private void uploadMappingFile(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null.");
        }

        // generate request body
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(
                        KEY_MAPPING_FILE,
                        FILE_NAME_MAPPING_TXT,
                        RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
                .build();

        // creating upload request
        final Request request = new Request.Builder().url(this.urlSymbolUpload).post(requestBody).build();

        // try-with-resources closes the response, which releases its body and connection even when
        // the status is not 2xx. isSuccessful accepts only codes 200 to 299.
        try (final Response response = context.getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new TaskException("Proguard symbol upload service did not return a "
                        + "successful response code: " + response.code());
            }
        }
    }

    /**
     * @return  Retrieves mapping file for current build type,
     * or null if it cannot be found.
     */
    private File getMappingFileForBuild() {
        // For flavor "free" and build type "release" the folder is "free/release"; with no flavor
        // it is just "release". That gives <buildDir>/outputs/mapping/free/release/mapping.txt.
        final String mappingFileFolder =
                StringUtils.isBlank(variant.getFlavorName()) ?
                        variant.getBuildType().getName() :
                        String.format("%s/%s",
                                variant.getFlavorName(),
                                variant.getBuildType().getName());

        final String fileRoute = String.format(
                "%s/outputs/mapping/%s/mapping.txt",
                getProject().getBuildDir(),
                mappingFileFolder);

        return FileUtils.fileExistsAtPath(fileRoute) ?
                FileUtils.getFileAtPath(fileRoute) :
                null;
    }
}
