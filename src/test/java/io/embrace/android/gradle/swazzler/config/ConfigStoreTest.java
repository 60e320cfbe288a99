/*
 * Checks that ConfigStore.get follows a path of keys through maps loaded from YAML and returns
 * either a value or a nested map. It must throw ConfigStoreException when a key is absent or the
 * path goes on past a plain value.
 */
package io.embrace.android.gradle.swazzler.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConfigStoreTest {

    final ConfigStore store = new ConfigStore();

    {
        store.load(new YamlConfigStoreSource("swazzler:\n  method-suffix: _s\n  manifest-dir: m\n"));
    }

    @Test
    public void getWalksTheNestedKeys() throws Exception {
        assertEquals("_s", store.get("swazzler", "method-suffix"));
        assertEquals(2, ((java.util.Map<?, ?>) store.get("swazzler")).size());
    }

    @Test
    public void getThrowsForAMissingKeyOrAPathThroughAValue() {
        assertThrows(ConfigStoreException.class, () -> store.get("swazzler", "absent"));
        assertThrows(ConfigStoreException.class, () -> store.get("swazzler", "method-suffix", "deeper"));
    }
}
