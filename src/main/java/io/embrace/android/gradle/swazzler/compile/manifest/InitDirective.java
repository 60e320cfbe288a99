package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import static io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective.getString;

/** Code inserted into every constructor of a matching class: before and after super(), and at the end. */
public final class InitDirective {

    final String preSuper;
    final String postSuper;
    final String postBody;

    /**
     * Every key is optional and a missing one stays null. An empty init map yields a directive
     * that holds only nulls.
     */
    InitDirective(Map<?, ?> directive) throws SwazzleManifestException {
        this.preSuper = getString(directive, "pre-super", false);
        this.postSuper = getString(directive, "post-super", false);
        this.postBody = getString(directive, "post-body", false);
    }

    public String getPreSuper() { return this.preSuper; }

    public String getPostSuper() { return this.postSuper; }

    public String getPostBody() { return this.postBody; }
}
