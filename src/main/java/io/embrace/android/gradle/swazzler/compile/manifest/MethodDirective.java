package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import static io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective.getString;

/**
 * Replacement of the method with the given name and signature: body is the whole new method's
 * source, in which $.METHOD stands for the original.
 */
public final class MethodDirective {

    final String name;
    final String signature;
    final String body;

    MethodDirective(Map<?, ?> directive) throws SwazzleManifestException {
        // All three keys are required, and a missing one makes construction throw.
        this.name = getString(directive, "name", true);
        this.signature = getString(directive, "signature", true);
        this.body = getString(directive, "body", true);
    }

    public String getName() { return this.name; }

    public String getSignature() { return this.signature; }

    public String getBody() { return this.body; }
}
