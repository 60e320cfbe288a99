/*
 * Holds a shared OkHttp media type for plain-text bodies; the class cannot be instantiated.
 */
package io.embrace.android.gradle.swazzler.constant;

import okhttp3.MediaType;

/** HTTP constants. */
public final class HttpConstants {

    public static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");

    private HttpConstants() {}
}
