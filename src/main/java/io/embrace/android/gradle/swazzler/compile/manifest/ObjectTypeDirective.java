package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Directive for one class or interface type, read from its directive map: the fields to add, the
 * init logic for all constructors, the constructor and the method directives. A class matches the
 * directive when it extends (class) or declares (interface) the type named by getName().
 */
public abstract class ObjectTypeDirective {

    final SwazzleManifest manifest;
    final String name;
    final InitDirective init;
    final Map<String, FieldDirective> fields = new LinkedHashMap<>();
    final Map<String, ConstructorDirective> constructors = new LinkedHashMap<>();
    final Map<String, MethodDirective> methods = new LinkedHashMap<>();

    /**
     * @param manifest  manifest the directive belongs to
     * @param directive directive map
     * @param typeKey   key naming the type: "class" or "interface"
     * @throws SwazzleManifestException if the directive is malformed
     */
    ObjectTypeDirective(SwazzleManifest manifest, Map<String, Object> directive, String typeKey)
        throws SwazzleManifestException {
        this.manifest = manifest;
        // The type name is required, and a missing or non-text value throws.
        this.name = getString(directive, typeKey, true);

        Object initMap = directive.get("init");
        // "init" may be absent, which leaves init null. When present it must be a map, or
        // construction throws.
        this.init = initMap == null ? null : new InitDirective(toMap(initMap, "init"));

        // Members are keyed so that a later directive for the same member replaces the earlier.
        for (Map<?, ?> field : getMaps(directive, "fields")) {
            FieldDirective fieldDirective = new FieldDirective(field);
            fields.put(fieldDirective.getName(), fieldDirective);
        }
        for (Map<?, ?> constructor : getMaps(directive, "constructors")) {
            ConstructorDirective constructorDirective = new ConstructorDirective(constructor);
            constructors.put(constructorDirective.getSignature(), constructorDirective);
        }
        for (Map<?, ?> method : getMaps(directive, "methods")) {
            MethodDirective methodDirective = new MethodDirective(method);
            // Name and signature are joined, e.g. "onCreate(Landroid/os/Bundle;)V", so overloads
            // of one name stay apart while an exact repeat replaces the earlier entry.
            methods.put(methodDirective.getName() + methodDirective.getSignature(), methodDirective);
        }
    }

    public String getName() { return this.name; }

    public InitDirective getInit() { return this.init; }

    /**
     * These getters return the live maps, so changes made through them alter this directive.
     */
    public Map<String, FieldDirective> getFields() { return this.fields; }

    public Map<String, ConstructorDirective> getConstructors() { return this.constructors; }

    public Map<String, MethodDirective> getMethods() { return this.methods; }

    //
    // Directive Map Readers
    //

    /**
     * @return the text at key, or null when the key is absent and not required
     * @throws SwazzleManifestException if the value is not text, or is absent but required
     */
    static String getString(Map<?, ?> map, String key, boolean required)
        throws SwazzleManifestException {
        Object value = map.get(key);
        // An explicit null counts as absent. Under a required key it throws just like a missing
        // key.
        if (value == null && !required) return null;
        if (!(value instanceof String)) {
            throw new SwazzleManifestException(
                String.format("Directive key '%s' is missing or not text: %s", key, map));
        }
        return (String) value;
    }

    /**
     * Returns the value as a map. It throws, naming the key, if the value is not a map.
     */
    static Map<?, ?> toMap(Object value, String key) throws SwazzleManifestException {
        if (!(value instanceof Map)) {
            throw new SwazzleManifestException(
                String.format("Directive key '%s' does not hold a map: %s", key, value));
        }
        return (Map<?, ?>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Map<?, ?>> getMaps(Map<?, ?> map, String key) throws SwazzleManifestException {
        Object value = map.get(key);
        // An absent key means no members, not an error.
        if (value == null) return Collections.emptyList();
        if (!(value instanceof List)) {
            throw new SwazzleManifestException(
                String.format("Directive key '%s' does not hold a list: %s", key, value));
        }
        // Every item is checked here first, so the unchecked cast below cannot let a non-map item
        // through. An empty list yields no members.
        for (Object item : (List<?>) value) toMap(item, key);
        return (List<Map<?, ?>>) value;
    }
}
