/*
 * Gives tests a Context built from fresh parts: a new ProjectBuilder project, a ConfigStore filled
 * from the default.yaml resource, an extension bound to that same project and a new OkHttp client.
 */
package io.embrace.android.gradle.swazzler;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import okhttp3.OkHttpClient;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

/** Builds a Context as SwazzlerPlugin does, over a ProjectBuilder project. */
public final class TestContexts {

    /**
     * Each call builds its own project and store, so tests calling it share no state.
     */
    public static Context newContext() throws Exception {
        Project project = ProjectBuilder.builder().build();
        ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources("/config/default.yaml")));
        return new Context(configStore, project, new SwazzlerExtension(project), new OkHttpClient());
    }
}
