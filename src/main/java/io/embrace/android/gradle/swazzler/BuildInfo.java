package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Information about one build of one variant: the variant and a build id that is new for each
 * variant of each build.
 */
public final class BuildInfo {

    final BaseVariant variant;
    final String buildId;

    public BuildInfo(BaseVariant variant) {
        // Fails fast with a NullPointerException, because toString reads the variant's name.
        Validate.notNull(variant, "Variant is null.");
        this.variant = variant;
        // The id is random for each instance, so each variant of each build gets a distinct id.
        // Its text form is 36 characters long.
        this.buildId = UUID.randomUUID().toString();
    }

    public BaseVariant getVariant() { return this.variant; }

    public String getBuildId() { return this.buildId; }

    @Override
    public String toString() {
        return String.format("{variant=%s, build-id=%s}", variant.getName(), buildId);
    }
}
