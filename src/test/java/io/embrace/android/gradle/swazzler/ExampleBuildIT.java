/*
 * Integration tests that build the example app through the example/run script and inspect what the
 * build produced. buildExample runs once before the tests. It copies the example to
 * target/it/example and runs clean, both assemble tasks and the full task listing. The exit code
 * and log go into the shared static fields, which most tests read instead of building again. Cases
 * that need a different build.gradle copy the app under their own name with an edit and run that
 * copy themselves. Every run except the store-error case shares target/it/store.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.Modifier;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job tests: the real Gradle with the Android plugin builds the example app, or a copy of it with
 * the one change a case needs, through example/run against the plugin that Maven just installed.
 */
public class ExampleBuildIT {

    /**
     * Paths.get("") is the working directory, so the tests must start in the plugin project's
     * root, where example/ and example/run are found.
     */
    static final Path ROOT = Paths.get("").toAbsolutePath();
    /**
     * All copies, logs and the store sit here; for example, the no-app-id case builds in
     * target/it/no-app-id and logs to target/it/no-app-id.log.
     */
    static final Path WORK = ROOT.resolve("target/it");

    /**
     * Set once by buildExample and read by the tests that check the shared build.
     */
    static Path example;
    static String output;

    @BeforeClass
    public static void buildExample() throws Exception {
        example = copyExample("example", UnaryOperator.identity());
        // The tasks --all listing puts task names on their own lines for job1, and clean rebuilds
        // outputs left in the copy by an earlier run.
        output = run(example, WORK.resolve("store"), "clean", "assembleDebug", "assembleRelease", "tasks", "--all");
    }

    /** Copies the example app to target/it/NAME, with its build.gradle changed by the edit. */
    static Path copyExample(String name, UnaryOperator<String> buildGradleEdit) throws IOException {
        Path source = ROOT.resolve("example");
        Path target = WORK.resolve(name);
        try (Stream<Path> files = Files.walk(source)) {
            // The cast lets a plain for loop consume the stream, so IOException from Files.copy
            // propagates without a lambda wrapper.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path relative = source.relativize(file);
                // Skips the example's build output and Gradle folder so each copy builds from
                // sources; folders are created only as files below them are copied.
                if (relative.startsWith("build") || relative.startsWith(".gradle") || Files.isDirectory(file)) continue;
                Files.createDirectories(target.resolve(relative).getParent());
                Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path buildGradle = target.resolve("build.gradle");
        // Callers edit with String.replace, which leaves the text unchanged when the searched line
        // is absent, so such a copy builds like the plain example.
        Files.write(buildGradle, buildGradleEdit.apply(new String(Files.readAllBytes(buildGradle), StandardCharsets.UTF_8))
            .getBytes(StandardCharsets.UTF_8));
        return target;
    }

    /** Runs example/run on the project; returns its output, prefixed with the exit code. */
    static String run(Path project, Path storeDir, String... gradleArguments) throws Exception {
        // The script receives the project path first and the Gradle arguments after it.
        List<String> command = new ArrayList<>(Arrays.asList("bash", "example/run", project.toString()));
        command.addAll(Arrays.asList(gradleArguments));
        // Named after the project folder, so each case writes its own log, e.g. example.log.
        Path log = WORK.resolve(project.getFileName() + ".log");
        // stderr is merged into the log so failure messages can be asserted on.
        ProcessBuilder builder = new ProcessBuilder(command).directory(ROOT.toFile())
            .redirectErrorStream(true).redirectOutput(log.toFile());
        // The store folder reaches the script through this variable; job6 later reads the uploaded
        // mapping from it.
        builder.environment().put("SYMBOL_STORE_DIR", storeDir.toString());
        // waitFor blocks until the build ends; putting the exit code first lets the tests check
        // success with startsWith("exit 0\n").
        int exitCode = builder.start().waitFor();
        return "exit " + exitCode + "\n" + new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    }

    static JSONObject buildInfo(String apk) throws Exception {
        return buildInfo(example, apk);
    }

    static JSONObject buildInfo(Path project, String apk) throws Exception {
        // Reads the JSON asset straight from the APK; if the entry is missing, getEntry returns
        // null and getInputStream throws, failing the test.
        try (ZipFile zip = new ZipFile(project.resolve("build/outputs/apk/" + apk).toFile())) {
            return (JSONObject) new JSONParser().parse(
                new InputStreamReader(zip.getInputStream(zip.getEntry("assets/build-info.json")), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void job1RegistersTheTasksAndTheTransform() {
        assertTrue(output, output.startsWith("exit 0\n"));
        for (String task : new String[] {"resourceInjectionDebug", "resourceInjectionRelease",
            "transformClassesWithSwazzleForDebug", "proguardRulesInjectionRelease", "proguardArtifactUploadRelease"}) {
            // Surrounding newlines make each name match a whole line only.
            assertTrue(task, output.contains("\n" + task + "\n"));
        }
        // The debug variant has no ProGuard task to hook into.
        assertFalse(output.contains("\nproguardRulesInjectionDebug"));
        assertFalse(output.contains("\nproguardArtifactUploadDebug"));
    }

    @Test
    public void job1FailsWithoutAppId() throws Exception {
        // Without the appId line the build must fail with the plugin's invalid app id message.
        Path project = copyExample("no-app-id", gradle -> gradle.replace("appId.set('exAm1')", ""));
        String result = run(project, WORK.resolve("store"), "assembleDebug");

        assertFalse(result.startsWith("exit 0\n"));
        assertTrue(result, result.contains(PluginErrorMessages.getInvalidAppIdError()));
    }

    @Test
    public void job2AddsTheSdkLibrariesBySupportedDeclarations() throws Exception {
        // A repository with the POMs that the declared libraries need to resolve offline.
        Path repo = WORK.resolve("repo");
        // A local repository holds POMs for both okhttp versions and Volley.
        for (String coordinates : new String[] {"com.squareup.okhttp3:okhttp:3.2.0", "com.squareup.okhttp3:okhttp:3.3.0",
            "com.android.volley:volley:1.0.0"}) {
            String[] gav = coordinates.split(":");
            // For example, com.android.volley:volley:1.0.0 gives
            // repo/com/android/volley/volley/1.0.0/volley-1.0.0.pom.
            Path dir = Files.createDirectories(repo.resolve(gav[0].replace('.', '/') + "/" + gav[1] + "/" + gav[2]));
            // Pom packaging declares no jar, so these declarations resolve offline from the POM
            // alone.
            Files.write(dir.resolve(gav[1] + "-" + gav[2] + ".pom"), String.format("<project><modelVersion>4.0.0"
                + "</modelVersion><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>"
                + "<packaging>pom</packaging></project>", (Object[]) gav).getBytes(StandardCharsets.UTF_8));
        }
        String repository = "repositories { maven { url '" + repo.toUri() + "' } }\n";

        // okhttp 3.3.0 together with Volley must pull in the core SDK and both integration
        // libraries.
        String supported = run(copyExample("okhttp-3.3", gradle -> gradle + repository
                + "dependencies { compile 'com.squareup.okhttp3:okhttp:3.3.0'; compile 'com.android.volley:volley:1.0.0' }\n"),
            WORK.resolve("store"), "dependencies", "--configuration", "compile");
        // "--- " matches both "+---" and "\---" lines of Gradle's dependency tree.
        assertTrue(supported, supported.contains("--- io.embrace:android-sdk:1.0.0"));
        assertTrue(supported.contains("--- io.embrace:android-okhttp3:1.0.0"));
        assertTrue(supported.contains("--- io.embrace:android-volley:1.0.0"));

        // With okhttp 3.2.0 only the core SDK is expected, and no okhttp3 integration library.
        String unsupported = run(copyExample("okhttp-3.2", gradle -> gradle + repository
                + "dependencies { compile 'com.squareup.okhttp3:okhttp:3.2.0' }\n"),
            WORK.resolve("store"), "dependencies", "--configuration", "compile");
        assertTrue(unsupported, unsupported.contains("--- io.embrace:android-sdk:1.0.0"));
        assertFalse(unsupported.contains("io.embrace:android-okhttp3"));
    }

    @Test
    public void job3SwazzlesTheActivityAndLeavesThePlainClass() throws Exception {
        Path swazzled;
        // The transform output layout below this folder is left to Gradle, so the activity's class
        // is searched for and its folder is taken as the package folder.
        try (Stream<Path> files = Files.walk(example.resolve("build/intermediates/transforms/swazzle/debug"))) {
            swazzled = files.filter(f -> f.endsWith("com/example/app/MainActivity.class")).findFirst().get().getParent();
        }
        // makeClass parses the bytes directly, so the test needs no classpath for the app's
        // classes.
        CtClass activity = ClassPool.getDefault().makeClass(
            new ByteArrayInputStream(Files.readAllBytes(swazzled.resolve("MainActivity.class"))));
        // getDeclaredMethod and getDeclaredField throw when the member is absent, so these lines
        // also assert that the renamed original, the new onCreate, the id field and its getter
        // exist.
        assertTrue(Modifier.isPrivate(activity.getDeclaredMethod("onCreate$_swazzled0").getModifiers()));
        assertTrue(Modifier.isPublic(activity.getDeclaredMethod("onCreate").getModifiers()));
        activity.getDeclaredField("$_classId");
        activity.getDeclaredMethod("$_getClassId");

        // Greeter matches no directive, so its output must equal the compiler's class file byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(example.resolve("build/intermediates/classes/debug/com/example/app/Greeter.class")),
            Files.readAllBytes(swazzled.resolve("Greeter.class")));
        assertTrue(Files.exists(example.resolve("build/outputs/apk/example-debug.apk")));
    }

    @Test
    public void job4WritesBuildInfoIntoTheApk() throws Exception {
        JSONObject buildInfo = buildInfo("example-debug.apk");

        assertEquals("exAm1", buildInfo.get("app-id"));
        assertEquals("com.example.app", buildInfo.get("project-package"));
        // 36 characters is the text length of a UUID, which is what BuildInfo uses as its build
        // id.
        assertEquals(36, ((String) buildInfo.get("build-id")).length());
        JSONObject buildConfig = (JSONObject) buildInfo.get("build-config");
        assertEquals("com.example.app", buildConfig.get("application-id"));
        assertEquals(true, buildConfig.get("debug"));
        // json-simple parses whole numbers as Long, hence 1L.
        assertEquals(1L, buildConfig.get("version-code"));
        // Each variant of a build gets its own build id.
        assertNotEquals(buildInfo.get("build-id"), buildInfo("example-release-unsigned.apk").get("build-id"));
    }

    @Test
    public void job4FindsBuildConfigInTheManifestPackageWhenTheApplicationIdDiffers() throws Exception {
        // Only applicationId changes, so project-package must still come from the manifest
        // package.
        Path project = copyExample("application-id", gradle -> gradle.replace("applicationId 'com.example.app'",
            "applicationId 'com.example.other'"));
        String result = run(project, WORK.resolve("store"), "assembleDebug");
        assertTrue(result, result.startsWith("exit 0\n"));

        JSONObject buildInfo = buildInfo(project, "example-debug.apk");
        assertEquals("com.example.app", buildInfo.get("project-package"));
        assertEquals("com.example.other", ((JSONObject) buildInfo.get("build-config")).get("application-id"));
    }

    @Test
    public void job5AppendsTheRulesBeforeProguardRuns() throws Exception {
        String rules = new String(Files.readAllBytes(example.resolve("build/intermediates/proguard-rules/release/aapt_rules.txt")),
            StandardCharsets.UTF_8);

        // The plugin's rules must end up at the end of the rules file.
        assertTrue(rules.endsWith(FileUtils.readFileFromResources("/config/proguard/proguard-rules.pro")));
        // Gradle logs each task as it starts, so the lower index shows the injection task ran
        // first.
        assertTrue(output.indexOf(":proguardRulesInjectionRelease") < output.indexOf(":transformClassesAndResourcesWithProguardForRelease"));
    }

    @Test
    public void job6UploadsTheMappingFile() throws Exception {
        // The store files each mapping under the app id and the release APK's build id.
        Path stored = WORK.resolve("store/exAm1/" + buildInfo("example-release-unsigned.apk").get("build-id") + "/mapping.txt");

        assertArrayEquals(Files.readAllBytes(example.resolve("build/outputs/mapping/release/mapping.txt")), Files.readAllBytes(stored));
        assertTrue(output.contains("token=example-api-token"));
    }

    @Test
    public void job6FailsTheBuildWhenTheStoreAnswersAnError() throws Exception {
        // The store cannot file the mapping where a plain file stands in for its folder: it answers 500.
        File storeDir = WORK.resolve("unwritable-store").toFile();
        storeDir.createNewFile();
        // A separate copy is built so the shared example's outputs stay untouched, and
        // --stacktrace puts the failure cause into the log.
        String result = run(copyExample("store-error", UnaryOperator.identity()), storeDir.toPath(), "assembleRelease", "--stacktrace");

        assertFalse(result.startsWith("exit 0\n"));
        assertTrue(result, result.contains("did not return a successful response code: 500"));
    }
}
