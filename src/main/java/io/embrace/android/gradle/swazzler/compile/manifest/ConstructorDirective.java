/*
 * Reads one constructor directive map into text fields. The signature is required and becomes the
 * key in ObjectTypeDirective's constructor map. Each code piece is optional and stays null when
 * its key is absent.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import static io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective.getString;

/** Code inserted into, or replacing the body of, the constructor with the given signature. */
public final class ConstructorDirective {

    final String signature;
    final String preSuper;
    final String postSuper;
    final String postBody;
    final String body;

    ConstructorDirective(Map<?, ?> directive) throws SwazzleManifestException {
        // getString throws SwazzleManifestException when the signature is missing or not text; the
        // optional keys, when present, must also be text.
        this.signature = getString(directive, "signature", true);
        this.preSuper = getString(directive, "pre-super", false);
        this.postSuper = getString(directive, "post-super", false);
        this.postBody = getString(directive, "post-body", false);
        this.body = getString(directive, "body", false);
    }

    public String getSignature() { return this.signature; }

    public String getPreSuper() { return this.preSuper; }

    public String getPostSuper() { return this.postSuper; }

    public String getPostBody() { return this.postBody; }

    public String getBody() { return this.body; }
}
