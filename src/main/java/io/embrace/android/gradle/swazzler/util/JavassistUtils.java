package io.embrace.android.gradle.swazzler.util;

import javassist.CtClass;
import javassist.CtMethod;

/** Javassist helpers. */
public final class JavassistUtils {

    private JavassistUtils() {}

    /**
     * Finds a method declared by the class itself, not inherited.
     *
     * @param clazz     class to search, may not be null
     * @param name      method name
     * @param signature method descriptor, e.g. "(Landroid/os/Bundle;)V"
     * @return the declared method, or null if the class does not declare it
     */
    public static CtMethod findDeclaredMethod(CtClass clazz, String name, String signature) {
        // Only declared methods are scanned, so an inherited match returns null. The descriptor
        // includes the return type, and the first match wins.
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getSignature().equals(signature)) {
                return method;
            }
        }
        return null;
    }
}
