package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Config source parsed from YAML text whose top level is a map. */
public final class YamlConfigStoreSource {

    final Map<String, Object> values;

    public YamlConfigStoreSource(String yamlText) {
        // Empty text leaves values null. A top level that is not a map throws a ClassCastException
        // here.
        this.values = new Yaml().load(yamlText);
    }

    Map<String, Object> getValues() { return this.values; }
}
