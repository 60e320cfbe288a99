package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

/**
 * SwazzleManifest is a custom DSL used to identify and retrieve specific places in your
 * code base where you wish to insert custom logic. This class is responsible for processing the
 * raw YAML directive definitions provided by the developer, and transforming them into POJO
 * instances for the Swazzle process to utilize as needed. Once generated, the SwazzleManifest
 * instance will contain all of the classes, interfaces, methods, fields, and constructors
 * which will be addressed by the Swazzle process.
 *
 */
public final class SwazzleManifest {

    private final static Logger logger = Logger.newLogger(SwazzleManifest.class);

    /**
     * The output order is the method suffix, then the class directives, then the interface
     * directives.
     */
    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    static final int DIRECTIVE_TYPE_UNKNOWN = 0;
    /**
     * The directive types are single-bit flags, so they can be OR-ed together in getDirectiveType.
     * CLASS is 1, INTERFACE is 2, and UNKNOWN is 0, meaning no bits are set.
     */
    static final int DIRECTIVE_TYPE_CLASS = 1;
    static final int DIRECTIVE_TYPE_INTERFACE = 2;

    final String methodSuffix;

    final Map<String, ClassDirective> classes = new HashMap<>();
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();

    /**
     * Creates a new SwazzleManifest instance using the input Context instance. This method
     * depends on the ConfigStore having already been initialized, as it will read directly
     * from the ConfigStore instance in the Context instance searching for key values.
     *
     * @param context Context instance, may not be null
     * @throws SwazzleManifestException if the method suffix is blank or cannot be read
     */
    public SwazzleManifest(Context context) throws SwazzleManifestException {
        Validate.notNull(context, "Context is null.");
        try {
            // The value is cast to String. A non-string value in the store fails here with
            // ClassCastException, which is not wrapped in SwazzleManifestException.
            methodSuffix = (String) context.getConfigStore().get("swazzler", "method-suffix");
            // The suffix is appended to renamed methods during the swazzle, so a blank suffix is
            // rejected. Without it a renamed method name would just be the original name followed
            // by an index.
            if (StringUtils.isBlank(methodSuffix)) {
                throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
            }
        } catch (ConfigStoreException e) {
            throw new SwazzleManifestException(
                "An exception was thrown while generating SwazzleManifest instance.", e);
        }
    }

    /**
     * Registers a new directive map with the SwazzleManifest instance, essentially compiling
     * the information inside for later retrieval.
     *
     * @param directive directive map, may not be null
     */
    public void register(Map<String, Object> directive) throws SwazzleManifestException {
        if (directive == null) throw new IllegalArgumentException("Directive map is null.");
        // A map that names both "class" and "interface", or names neither, resolves to UNKNOWN and
        // is rejected by the default branch.
        switch (getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS: {
                ClassDirective clazz = new ClassDirective(this, directive);
                // Directives are keyed by name. A later directive with the same name replaces the
                // earlier one.
                classes.put(clazz.getName(), clazz);
                break;
            }
            case DIRECTIVE_TYPE_INTERFACE: {
                InterfaceDirective iface = new InterfaceDirective(this, directive);
                interfaces.put(iface.getName(), iface);
                break;
            }
            default:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    /**
     * Retrieves the collection of registered ClassDirective instances.
     *
     * @return Map collection of ClassDirective instances
     */
    public Map<String, ClassDirective> getClasses() { return this.classes; }

    /**
     * Retrieves the collection of registered InterfaceDirective instances.
     *
     * @return Map collection of InterfaceDirective instances
     */
    public Map<String, InterfaceDirective> getInterfaces() { return this.interfaces; }

    /**
     * Retrieves the method suffix from the ConfigStore.
     *
     * @return method suffix
     */
    public String getMethodSuffix() { return this.methodSuffix; }

    /**
     * Prints out the current state of the SwazzleManifest instance for debugging.
     * @return Formatted String
     */
    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }

    //
    // Factory Methods
    //

    /**
     * Builds an instance of SwazzleManifest using the data within the input Context instance.
     *
     * @param context Context instance, may not be null
     * @return SwazzleManifest instance
     */
    public static SwazzleManifest buildManifest(Context context)
        throws SwazzleManifestException {
        // Used only to log how long the build took.
        long startTime = System.currentTimeMillis();

        ConfigStore configStore = context.getConfigStore();
        SwazzleManifest manifest = new SwazzleManifest(context);

        try {
            // Every resource file under the configured manifest directory is loaded as one
            // directive. A file that is not a directive map makes register fail.
            for (String path : FileUtils
                .getResourceFiles((String) configStore.get("swazzler", "manifest-dir"))) {
                // The leading slash makes the path absolute within the resources. A new Yaml
                // instance is created for each file.
                manifest.register(
                    new Yaml().load(FileUtils.readFileFromResources(String.format("/%s", path))));
            }

            logger.debug(String.format("Swazzle manifest successfully built in %dms.",
                System.currentTimeMillis() - startTime));
            return manifest;
        } catch (ConfigStoreException | IOException e) {
            throw new SwazzleManifestException(
                "An exception was thrown while building the SwazzleManifest instance using the values in the "
                    + "ConfigStore", e);
        }
    }

    //
    // Internal Methods
    //

    /**
     * Returns the type of directive that the directive map represents. If no specific directive
     * type can be determined (i.e. no or too many directive types have been identified) then
     * DIRECTIVE_TYPE_UNKNOWN (value = 0) is returned, otherwise a non-zero value will be returned.
     *
     * @param directive directive map, may not be null
     * @return directive type
     */
    static int getDirectiveType(Map<String, Object> directive) {
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;

        // Only non-null values count. A key that is present but mapped to null does not select a
        // type.
        if (directive.get("class") != null) directiveType |= DIRECTIVE_TYPE_CLASS;
        if (directive.get("interface") != null) directiveType |= DIRECTIVE_TYPE_INTERFACE;

        // Exactly one bit must be set. For example, class only gives 1 and interface only gives 2,
        // but both give 3, which has two bits set, so the result is UNKNOWN.
        return Integer.bitCount(directiveType) == 1 ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
    }

}
