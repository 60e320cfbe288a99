package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/** Directive applied to every class that extends the class named by the "class" key. */
public final class ClassDirective extends ObjectTypeDirective {

    public ClassDirective(SwazzleManifest manifest, Map<String, Object> directive)
        throws SwazzleManifestException {
        // The type name comes from the "class" key. The constructor throws if that key is missing
        // or not text.
        super(manifest, directive, "class");
    }
}
