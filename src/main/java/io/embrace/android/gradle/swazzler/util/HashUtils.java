package io.embrace.android.gradle.swazzler.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** Hash helpers. */
public final class HashUtils {

    private HashUtils() {}

    /**
     * @param value text to hash, may not be null
     * @return CRC32 checksum of the text's UTF-8 bytes
     */
    public static long generateCrc32Hash(String value) {
        CRC32 crc32 = new CRC32();
        // A fixed UTF-8 encoding keeps the hash independent of the platform charset. The result
        // lies in 0 to 4294967295.
        crc32.update(value.getBytes(StandardCharsets.UTF_8));
        return crc32.getValue();
    }
}
