/*
 * Tests how SwazzleManifest classifies and accepts directive maps parsed from YAML.
 * getDirectiveType gives class or interface only when exactly one of the two keys has a value.
 * register throws SwazzleManifestException for badly shaped directives and stores nothing for
 * them. buildManifest loads the bundled directives and exposes them by class name, then by method
 * name plus JVM descriptor.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.TestContexts;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

public class SwazzleManifestTest {

    /**
     * SnakeYAML turns the text into the map form that register takes; flow syntax such as {class:
     * a.B, interface: a.I} gives one map with both keys.
     */
    static Map<String, Object> directive(String yaml) {
        return new Yaml().load(yaml);
    }

    @Test
    public void directiveTypeIsClassOrInterfaceWhenExactlyOneIsNamed() {
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_CLASS, SwazzleManifest.getDirectiveType(directive("class: a.B")));
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_INTERFACE,
            SwazzleManifest.getDirectiveType(directive("interface: a.I")));
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_UNKNOWN,
            SwazzleManifest.getDirectiveType(directive("{class: a.B, interface: a.I}")));
        // A bare "class:" loads as a null value, which does not count as named, so the type is
        // unknown.
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_UNKNOWN, SwazzleManifest.getDirectiveType(directive("class:")));
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_UNKNOWN, SwazzleManifest.getDirectiveType(new HashMap<>()));
    }

    @Test
    public void registerRejectsMalformedDirectives() throws Exception {
        SwazzleManifest manifest = new SwazzleManifest(TestContexts.newContext());

        assertThrows(SwazzleManifestException.class, () -> manifest.register(Collections.emptyMap()));
        // A methods entry that is a single map rather than a list fails, and so does a method
        // given only a name and signature.
        assertThrows(SwazzleManifestException.class,
            () -> manifest.register(directive("{class: a.B, methods: {name: m}}")));
        assertThrows(SwazzleManifestException.class,
            () -> manifest.register(directive("{class: a.B, methods: [{name: m, signature: ()V}]}")));
        // An interface field given only a name is also refused.
        assertThrows(SwazzleManifestException.class,
            () -> manifest.register(directive("{interface: a.I, fields: [{name: f}]}")));
        // None of the failed calls left a partial entry in either map.
        assertEquals(0, manifest.getClasses().size() + manifest.getInterfaces().size());
    }

    @Test
    public void buildManifestRegistersTheBundledDirectives() throws Exception {
        SwazzleManifest manifest = SwazzleManifest.buildManifest(TestContexts.newContext());

        assertEquals("$_swazzled", manifest.getMethodSuffix());
        // Methods are keyed by name followed by the JVM descriptor, so overloads stay apart.
        MethodDirective onCreate = manifest.getClasses().get("android.app.Activity")
            .getMethods().get("onCreate(Landroid/os/Bundle;)V");
        assertEquals("onCreate", onCreate.getName());
        // $.METHOD($$) is the macro that the rewrite turns into a call to the renamed original
        // with all arguments.
        assertEquals(true, onCreate.getBody().contains("$.METHOD($$)"));
    }
}
