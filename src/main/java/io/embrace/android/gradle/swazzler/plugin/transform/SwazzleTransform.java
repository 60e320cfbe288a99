/*
 * Android build transform that rewrites the app's own compiled classes. transform() builds the
 * manifest from the context, then fills a Javassist ClassPool with the boot classpath, the project
 * inputs and the referenced library inputs. It wraps a Swazzler in a SwazzleExecutor, and only
 * then reads any input. Directory inputs are walked file by file: .class files go to the executor,
 * and other files are copied. Jar inputs are copied whole, without swazzling.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifestException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.apache.commons.lang3.Validate;

/**
 * Android transform that passes every class of the app's own code through the SwazzleExecutor;
 * all other files reach the output unchanged.
 */
public final class SwazzleTransform extends Transform {

    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    final Context context;
    final BaseExtension androidExtension;

    public SwazzleTransform(Context context, BaseExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public String getName() { return "swazzle"; }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only class files are requested, so resources never reach this transform.
        return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES);
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() { return EnumSet.of(QualifiedContent.Scope.PROJECT); }

    /** The libraries are only read, so that app classes extending their classes can be matched. */
    @Override
    public Set<QualifiedContent.Scope> getReferencedScopes() {
        return EnumSet.of(QualifiedContent.Scope.PROJECT_LOCAL_DEPS, QualifiedContent.Scope.SUB_PROJECTS,
            QualifiedContent.Scope.SUB_PROJECTS_LOCAL_DEPS, QualifiedContent.Scope.EXTERNAL_LIBRARIES);
    }

    /**
     * Each run receives all inputs, not just changed ones.
     */
    @Override
    public boolean isIncremental() { return false; }

    @Override
    public void transform(TransformInvocation invocation)
        throws TransformException, InterruptedException, IOException {
        try {
            // A malformed manifest throws SwazzleManifestException, which the catch below wraps in
            // a TransformException.
            SwazzleManifest manifest = SwazzleManifest.buildManifest(context);

            // The pool sees the Android platform, the app's classes and the referenced libraries.
            ClassPool classPool = new ClassPool();
            // appendClassPath adds to the end of the search path, so a class present in several
            // places is found in the boot classpath first, then the project inputs, then the
            // libraries.
            for (File file : androidExtension.getBootClasspath()) classPool.appendClassPath(file.getPath());
            for (TransformInput input : invocation.getInputs()) appendClassPaths(classPool, input);
            for (TransformInput input : invocation.getReferencedInputs()) appendClassPaths(classPool, input);

            SwazzleExecutor executor = new SwazzleExecutor(classPool, new Swazzler(context, manifest, classPool));
            TransformOutputProvider outputProvider = invocation.getOutputProvider();
            // Clears every output of earlier runs, because a non-incremental run writes all
            // outputs anew and stale classes would otherwise remain.
            outputProvider.deleteAll();

            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    // The location is derived from the input's name, content types and scopes, so
                    // each input gets its own output folder.
                    File destDir = outputProvider.getContentLocation(directoryInput.getName(),
                        directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY);
                    swazzleDirectory(executor, directoryInput.getFile().toPath(), destDir);
                }
                for (JarInput jarInput : input.getJarInputs()) {
                    File destJar = outputProvider.getContentLocation(jarInput.getName(),
                        jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                    // Files.copy does not create missing parents, so mkdirs must come first.
                    destJar.getParentFile().mkdirs();
                    Files.copy(jarInput.getFile().toPath(), destJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            logger.info("Swazzle transform completed.");
        } catch (SwazzleManifestException | NotFoundException e) {
            // Both checked library errors end the task as a TransformException with the cause
            // attached; IOException passes through as declared.
            throw new TransformException(e);
        }
    }

    /**
     * Only registers each directory and jar on the pool's search path; classes are read from them
     * when looked up.
     */
    static void appendClassPaths(ClassPool classPool, TransformInput input) throws NotFoundException {
        for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
            classPool.appendClassPath(directoryInput.getFile().getPath());
        }
        for (JarInput jarInput : input.getJarInputs()) {
            classPool.appendClassPath(jarInput.getFile().getPath());
        }
    }

    /** Swazzles every class file under sourceDir into destDir; other files are copied unchanged. */
    static void swazzleDirectory(SwazzleExecutor executor, Path sourceDir, File destDir) throws IOException {
        // Created even when sourceDir holds no files, so the output folder always exists.
        destDir.mkdirs();
        List<Path> files;
        // try-with-resources closes the directory walk, and collecting first means no walk stays
        // open while files are written.
        try (Stream<Path> paths = Files.walk(sourceDir)) {
            files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            if (file.toString().endsWith(".class")) {
                // The executor gets the destination root, not a per-file path.
                executor.swazzleFile(file.toFile(), destDir);
            } else {
                // Keeps the file's place below sourceDir: sourceDir/META-INF/x.txt becomes
                // destDir/META-INF/x.txt, with missing parent folders created first.
                Path target = destDir.toPath().resolve(sourceDir.relativize(file));
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
