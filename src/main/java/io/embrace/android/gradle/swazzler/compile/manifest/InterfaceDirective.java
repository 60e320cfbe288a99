package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/** Directive applied to every class that declares the interface named by the "interface" key. */
public final class InterfaceDirective extends ObjectTypeDirective {

    public InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive)
        throws SwazzleManifestException {
        // The type name comes from the "interface" key. The constructor throws if that key is
        // missing or not text.
        super(manifest, directive, "interface");
    }
}
