/*
 * Runs the whole rewrite end to end. YAML directives are registered on a fresh SwazzleManifest,
 * then a SwazzleExecutor runs the Swazzler over compiled fixture class files and writes the
 * results to a temporary folder. The output is loaded through a class loader whose parent is the
 * system loader's parent, so fixture names resolve to the rewritten copies and not to the test
 * class path. The checks cover renamed originals, the class-id guard, inherited replacements,
 * added fields, init and constructor code, and untouched classes. A body naming an unknown macro
 * must fail.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.TestContexts;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.util.HashUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javassist.ClassPool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class SwazzlerTest {

    /**
     * Package prefix of the fixtures; adding a simple name gives the binary name to load.
     */
    static final String FIXTURE = "io.embrace.android.gradle.swazzler.compile.swazzler.fixture.";

    /**
     * Class directive for Base.greet; the Overriding and Inheriting checks show that subclasses of
     * Base are rewritten too. Single quotes in the YAML keep the inner double quotes literal.
     */
    static final String GREET_DIRECTIVE = "class: " + FIXTURE + "Base\n"
        + "methods:\n"
        + "  - name: greet\n"
        + "    signature: (Ljava/lang/String;)Ljava/lang/String;\n"
        + "    body: 'public String greet(String name) { return \"swazzled \" + $.METHOD($$); }'\n";

    /**
     * Interface directive for Runnable implementers: it adds an int field, appends code to
     * instance initialisation, runs code after super() in the no-arg constructor and wraps run.
     */
    static final String RUNNABLE_DIRECTIVE = "interface: java.lang.Runnable\n"
        + "fields: [{name: swazzledRuns, type: int}]\n"
        + "init: {post-body: 'swazzledRuns = swazzledRuns + 10;'}\n"
        + "constructors: [{signature: ()V, post-super: 'runs = 5;'}]\n"
        + "methods: [{name: run, signature: ()V, body: 'public void run() { swazzledRuns++; $.METHOD($$); }'}]\n";

    @Rule
    public TemporaryFolder out = new TemporaryFolder();

    /**
     * Each call gets its own context, manifest and ClassPool, and the executor and Swazzler share
     * that pool. ClassPool(true) adds the system class path, so supertypes such as Base can be
     * found.
     */
    static SwazzleExecutor newExecutor(String... directives) throws Exception {
        Context context = TestContexts.newContext();
        SwazzleManifest manifest = new SwazzleManifest(context);
        for (String directive : directives) manifest.register(new Yaml().load(directive));
        ClassPool classPool = new ClassPool(true);
        return new SwazzleExecutor(classPool, new Swazzler(context, manifest, classPool));
    }

    /**
     * Looks up the compiled fixture relative to this class's package on the test class path.
     */
    static File classFile(String simpleName) throws Exception {
        return new File(SwazzlerTest.class.getResource("fixture/" + simpleName + ".class").toURI());
    }

    static String greet(Class<?> clazz, String name) throws Exception {
        // Uses reflection because the rewritten class comes from another loader and cannot be cast
        // to the fixture types.
        return (String) clazz.getMethod("greet", String.class).invoke(clazz.newInstance(), name);
    }

    @Test
    public void swazzleFileRewritesMatchingClassesAndWritesOthersUnchanged() throws Exception {
        SwazzleExecutor executor = newExecutor(GREET_DIRECTIVE, RUNNABLE_DIRECTIVE);
        // Base is rewritten in the same run as its subclasses.
        for (String name : new String[] {"Base", "Overriding", "Inheriting", "Counter", "Plain"}) {
            executor.swazzleFile(classFile(name), out.getRoot());
        }

        try (URLClassLoader loader = new URLClassLoader(
            new URL[] {out.getRoot().toURI().toURL()}, ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> overriding = loader.loadClass(FIXTURE + "Overriding");
            // The original is renamed with the suffix and an index and made private. Base's replacement
            // runs once only: the class-id guard forwards super.greet to Base's original.
            assertTrue(Modifier.isPrivate(overriding.getDeclaredMethod("greet$_swazzled0", String.class).getModifiers()));
            assertEquals("swazzled overriding base x", greet(overriding, "x"));
            // $_getClassId returns the CRC32 hash of the class's full name; this is the id the
            // guard compares.
            assertEquals(HashUtils.generateCrc32Hash(FIXTURE + "Overriding"),
                overriding.getMethod("$_getClassId").invoke(overriding.newInstance()));
            // A class that does not declare the method gets a replacement calling super.
            assertEquals("swazzled base x", greet(loader.loadClass(FIXTURE + "Inheriting"), "x"));
            // Base gets the replacement directly, so its result matches Inheriting's.
            assertEquals("swazzled base x", greet(loader.loadClass(FIXTURE + "Base"), "x"));

            // Interface directive: field, init, constructor and a void method.
            Class<?> counter = loader.loadClass(FIXTURE + "Counter");
            Object instance = counter.newInstance();
            ((Runnable) instance).run();
            // swazzledRuns needs getDeclaredField and setAccessible, while runs is read as a
            // public field.
            Field swazzledRuns = counter.getDeclaredField("swazzledRuns");
            swazzledRuns.setAccessible(true);
            // The init post-body adds 10 to 0, then the wrapped run adds 1, giving 11.
            assertEquals(11, swazzledRuns.get(instance));
            assertEquals(6, counter.getField("runs").get(instance));
        }

        // The output path is the binary name with dots turned into slashes, under the out root.
        assertArrayEquals(Files.readAllBytes(classFile("Plain").toPath()),
            Files.readAllBytes(new File(out.getRoot(), (FIXTURE + "Plain").replace('.', '/') + ".class").toPath()));
    }

    @Test
    public void unknownMacroFailsTheSwazzle() throws Exception {
        // $.ORIGINAL is not a macro the Swazzler knows, so the body cannot be expanded.
        SwazzleExecutor executor = newExecutor(GREET_DIRECTIVE.replace("$.METHOD", "$.ORIGINAL"));

        SwazzlerException e = assertThrows(SwazzlerException.class,
            () -> executor.swazzleFile(classFile("Base"), out.getRoot()));
        // The SwazzlerException wraps a cause whose message names the bad macro as macro=ORIGINAL.
        assertTrue(e.getCause().getMessage().contains("macro=ORIGINAL"));
    }
}
