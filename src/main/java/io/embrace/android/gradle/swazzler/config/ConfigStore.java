package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the plugin's configuration as nested maps and looks values up by their key path, e.g.
 * get("swazzler", "method-suffix").
 */
public final class ConfigStore {

    final Map<String, Object> values = new HashMap<>();

    /**
     * Loads the values of the source. Top-level keys already present are replaced.
     *
     * @param source config source, may not be null
     */
    public void load(YamlConfigStoreSource source) {
        // Only the top level merges. A nested map under a repeated key replaces the old one whole
        // rather than merging into it.
        values.putAll(source.getValues());
    }

    /**
     * Retrieves the value at the nested key path.
     *
     * @param path keys from the top level down
     * @return the value at that path
     * @throws ConfigStoreException if a key of the path is missing
     */
    public Object get(String... path) throws ConfigStoreException {
        // With an empty path the whole top-level map is returned.
        Object value = values;
        for (String key : path) {
            // A path that reaches a non-map value fails the same way as a missing key. A key that
            // is present with a null value is found and returns null.
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                throw new ConfigStoreException(
                    "Config key not found: " + String.join(".", path));
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }
}
