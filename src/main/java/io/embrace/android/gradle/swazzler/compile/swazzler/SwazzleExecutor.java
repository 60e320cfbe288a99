package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Performs the actual Swazzle by invoking the class-level swazzle methods provided by the
 * Swazzler class.
 *
 */
public class SwazzleExecutor {

    final ClassPool classPool;
    final Swazzler swazzler;

    /**
     * Creates a new SwazzleExecutor instance.
     *
     * @param classPool Javassist ClassPool instance, may not be null
     * @param swazzler  Swazzler instance, may not be null
     */
    public SwazzleExecutor(ClassPool classPool, Swazzler swazzler) {
        if (classPool == null) throw new IllegalArgumentException("Class pool instance is null.");
        if (swazzler == null) throw new IllegalArgumentException("Swazzler instance is null.");
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    /**
     * Processes a single class file using the Swazzler.
     *
     * @param file    source class file, may not be null
     * @param destDir target file directory where the swazzled file will be written, may not be null
     * @throws SwazzlerException if the file is invalid or the class could not be swazzled
     */
    public void swazzleFile(File file, File destDir) throws SwazzlerException {
        if (destDir == null) throw new IllegalArgumentException("Destination directory is null.");
        if (file == null) throw new IllegalArgumentException("Class file is null.");

        if (!destDir.exists()) {
            throw new IllegalArgumentException(
                "Destination directory does not exist: " + destDir.getPath());
        }

        if (!file.exists()) throw new SwazzlerException("Input file does not exist: " + file);
        if (!file.getName().endsWith(".class")) {
            throw new SwazzlerException("Input file is not a Java class file: " + file);
        }

        // The class stays null unless makeClass returns a value.
        CtClass clazz = null;
        InputStream in = null;

        try {
            try {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                clazz = classPool.makeClass(in);
            } finally {
                // The stream is closed in the inner finally, so the file handle is released even
                // when makeClass throws. The outer catch then reports that exception.
                if (in != null) in.close();
            }

            if (clazz == null) {
                throw new SwazzlerException(
                    "Class could not be loaded from file: " + file.getPath());
            }

            List<ClassDirective> classDirectives = swazzler.getClassDirectives(clazz);
            List<InterfaceDirective> interfaceDirectives = swazzler.getInterfaceDirectives(clazz);

            // A class that matches no directive is still written unchanged to destDir below. This
            // means every input class always reaches the output.
            if (!(classDirectives.isEmpty() && interfaceDirectives.isEmpty())) {
                // The class is unfrozen before any modification so that members can be added to
                // it.
                clazz.defrost();
                // This must run before the directive loops, because the inserted guard code refers
                // to $_classId and $_getClassId, which are added here.
                swazzler.onPreSwazzleClass(clazz);

                for (ClassDirective classDirective : classDirectives) {
                    swazzler.swazzleClass(clazz, classDirective);
                }

                for (InterfaceDirective interfaceDirective : interfaceDirectives) {
                    swazzler.swazzleClass(clazz, interfaceDirective);
                }
            }

            clazz.writeFile(destDir.getPath());
        } catch (Exception e) {
            // Every failure, including the IllegalArgumentExceptions thrown by the Swazzler, is
            // wrapped in a SwazzlerException.
            throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
        }
    }

}
