package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import static io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective.getString;

/** A field added to a matching class: its name and its type's class name. */
public final class FieldDirective {

    final String name;
    final String type;

    FieldDirective(Map<?, ?> directive) throws SwazzleManifestException {
        // Both keys are required. The name keys the fields map, so a duplicate name replaces the
        // earlier field.
        this.name = getString(directive, "name", true);
        this.type = getString(directive, "type", true);
    }

    public String getName() { return this.name; }

    public String getType() { return this.type; }
}
