package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ConstructorDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.FieldDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InitDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.MethodDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.util.HashUtils;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Performs the actual Swazzling of a Java class file. This class depends on having a completed
 * SwazzleManifest instance which will be referenced to identify exactly what logic should be
 * inserted in what places. This class also depends upon an already configured Javassist class
 * pool, which will be used to locate all class-type references associated with any directives
 * superseded by a given class.
 *
 */
public final class Swazzler {

    final Context context;
    final SwazzleManifest manifest;
    final ClassPool classPool;

    final Map<String, ClassDirective> classDirectives;
    final Map<String, InterfaceDirective> interfaceDirectives;
    final String methodSuffix;

    /**
     * Matches "$." followed by zero or more uppercase letters. For example, "$.METHOD" captures
     * the macro "METHOD". A bare "$." captures an empty macro, which then falls through to the
     * unknown-macro error.
     */
    static final Pattern SWAZZLE_METHOD_BODY_PATTERN = Pattern.compile("\\$\\.(?<macro>[A-Z]*)");
    static final String PATTERN_GROUP_MACRO = "macro";

    /**
     * %s is filled with the fully qualified class name. The getter therefore reads that class's
     * own static $_classId.
     */
    static final String METHOD_DEF_GET_CLASS_ID = "public long $_getClassId(){ return %s"
        + ".$_classId; }";

    /**
     * Runs first in a swazzled non-void method. When the runtime class ID differs from this
     * class's ID, the method returns the result of calling %s with all of the original arguments
     * ($$).
     */
    static final String RETURN_SWAZZLE_INJECT_CHECK =
        "{ if ($_getClassId() != $_classId) { return %s($$); } }";

    /**
     * This is the void variant of the check. It forwards the call with the same arguments and then
     * returns without running the replacement body.
     */
    static final String NO_RETURN_SWAZZLE_INJECT_CHECK =
        "{ if ($_getClassId() != $_classId) { %s($$); return; } }";

    //
    // Constructor
    //

    /**
     * Creates a new Swazzler instance.
     *
     * @param context    Context instance, may not be null
     * @param manifest   SwazzleManifest instance, may not be null
     * @param classPool  pre-loaded class pool instance, may not be null
     */
    public Swazzler(Context context, SwazzleManifest manifest, ClassPool classPool) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(manifest, "Swazzle manifest is null.");
        Validate.notNull(classPool, "Class pool is null.");

        this.context = context;
        this.manifest = manifest;
        this.classPool = classPool;

        // These share the manifest's own maps. Directives registered later become visible here.
        this.classDirectives = this.manifest.getClasses();
        this.interfaceDirectives = this.manifest.getInterfaces();
        this.methodSuffix = this.manifest.getMethodSuffix();
    }

    //
    // Public Class-Level Swazzle Methods
    //

    /**
     * Scans the class for any class-type directives based on the class that it inherits and
     * returns any class-type directives that were found.
     *
     * @param clazz source class instance, may not be null
     * @return List<ClassDirective> collection
     */
    public List<ClassDirective> getClassDirectives(CtClass clazz) throws Exception {
        if (clazz == null) throw new IllegalArgumentException("Input class is null.");

        ClassDirective directive;
        Stack<ClassDirective> directives = new Stack<>();

        do {
            directive = this.classDirectives.get(clazz.getName());

            // Walk up the superclass chain, adding every directive that we find. Index zero holds
            // the directive of the input class itself and the end holds the most generic ancestor.
            if (directive != null) directives.push(directive);
            // The walk includes the input class itself and ends once getSuperclass returns null.
            clazz = clazz.getSuperclass();
        } while (clazz != null);

        return directives;
    }

    /**
     * Scans the class for any interface-type directives based on the interfaces that it has
     * declared and returns any interface-type directives that were found.
     *
     * @param clazz source class instance, may not be null
     * @return List<InterfaceDirective> collection
     */
    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz) throws Exception {
        if (clazz == null) throw new IllegalArgumentException("Input class is null.");

        List<InterfaceDirective> directives = new ArrayList<>();
        for (CtClass iface : clazz.getInterfaces()) {
            InterfaceDirective directive = this.interfaceDirectives.get(iface.getName());

            // Only the interfaces declared directly by this class are searched.
            if (directive != null) directives.add(directive);
        }

        return directives;
    }

    /**
     * Performs the actual Swazzle logic on the class referenced in the input directive.
     *
     * @param clazz class to swazzle, may not be null or defrost()ed
     * @param directive directive to swazzle, may not be null
     */
    public void swazzleClass(CtClass clazz, ObjectTypeDirective directive) throws Exception {
        if (clazz == null) throw new IllegalArgumentException("Input class is null.");
        if (directive == null) throw new IllegalArgumentException("Directive is null.");

        InitDirective initDirective = directive.getInit();

        for (FieldDirective fieldDirective : directive.getFields().values()) {
            swazzleField(clazz, fieldDirective);
        }

        // Fields are set up first so that the init and constructor logic can use them. The init
        // block is inserted first, followed by any constructor directives.

        if (initDirective != null) swazzleInit(clazz, initDirective);
        for (ConstructorDirective constructorDirective : directive.getConstructors().values()) {
            swazzleConstructor(clazz, constructorDirective);
        }

        // Once the initialization and constructor logic has been added, the methods of the class
        // are replaced with their swazzled versions, each guarded by a class ID check.
        for (MethodDirective methodDirective : directive.getMethods().values()) {
            swazzleMethod(clazz, methodDirective);
        }
    }

    //
    // Internal Class-Level Swazzle Methods
    //

    /**
     * Inserts a new field definition into the class.
     *
     * @param clazz     class to swazzle, may not be null or defrost()ed
     * @param directive field definition directive, may not be null
     */
    void swazzleField(CtClass clazz, FieldDirective directive) throws Exception {
        clazz.addField(
            new CtField(classPool.get(directive.getType()), directive.getName(), clazz));
    }

    /**
     * Inserts a set of class initialization logic into the target class, into all constructors in
     * the class.
     *
     * @param clazz     class to swazzle, may not be null or defrost()ed
     * @param directive init block directive, may not be null
     */
    void swazzleInit(CtClass clazz, InitDirective directive) throws Exception {
        String preSuper = directive.getPreSuper();
        String postSuper = directive.getPostSuper();
        String postBody = directive.getPostBody();

        for (CtConstructor constructor : clazz.getConstructors()) {
            // insertBefore code runs before the super() or this() call, while insertBeforeBody
            // code runs right after it. This distinction matches the preSuper and postSuper names.
            if (!StringUtils.isBlank(preSuper)) constructor.insertBefore(preSuper);
            if (!StringUtils.isBlank(postSuper)) constructor.insertBeforeBody(postSuper);
            if (!StringUtils.isBlank(postBody)) constructor.insertAfter(postBody);
        }
    }

    /**
     * Inserts a set of constructor logic into the class based on the constructor method signature.
     *
     * @param clazz     class to swazzle, may not be null or defrost()ed
     * @param directive constructor directive, may not be null
     */
    void swazzleConstructor(CtClass clazz, ConstructorDirective directive) throws Exception {
        // The constructor is located by its exact descriptor signature. Javassist throws
        // NotFoundException when no constructor has that signature.
        CtConstructor constructor = clazz.getConstructor(directive.getSignature());
        String preSuper = directive.getPreSuper();
        String postSuper = directive.getPostSuper();
        String postBody = directive.getPostBody();
        String body = directive.getBody();

        if (!StringUtils.isBlank(preSuper)) constructor.insertBefore(preSuper);
        if (!StringUtils.isBlank(postSuper)) constructor.insertBeforeBody(postSuper);
        if (!StringUtils.isBlank(postBody)) constructor.insertAfter(postBody);
        // This step runs last, and setBody replaces the whole constructor body. Any code inserted
        // just above in this call is replaced along with it.
        if (!StringUtils.isBlank(body)) {
            constructor.setBody(CtNewConstructor.make(body, clazz), null);
        }
    }

    /**
     * Inserts a new method replacement into the class based on the one that is currently declared
     * within the class. Note that if no method is found; a new one will be added as a method
     * override with a super call wrapping the replacement.
     *
     * @param clazz     class to swazzle, may not be null or defrost()ed
     * @param directive method directive, may not be null
     */
    void swazzleMethod(CtClass clazz, MethodDirective directive) throws Exception {
        CtMethod method = JavassistUtils
            .findDeclaredMethod(clazz, directive.getName(), directive.getSignature());

        String methodName;

        if (method != null) {
            // The original method is renamed and made private so the replacement can take over its
            // name and call it through $.METHOD.
            methodName = getNextSwazzledMethodName(clazz, method.getName());
            method.setName(methodName);
            method.setModifiers(Modifier.setPrivate(method.getModifiers()));
        } else {
            // The name of the method in this case is the method name that we will be calling from
            // within the body of the swazzle replacement
            methodName = String.format("super.%s", directive.getName());
        }

        StringBuffer buffer = new StringBuffer();
        Matcher matcher = SWAZZLE_METHOD_BODY_PATTERN.matcher(directive.getBody());
        String macro;

        while (matcher.find()) {
            macro = matcher.group(PATTERN_GROUP_MACRO);
            // The named group always takes part in a match, so this branch is never reached. An
            // empty macro goes to the default case instead.
            if (macro == null) {
                throw new SwazzlerException(String
                    .format("Null macro is method swazzle directive definition {class=%s, method=%s}.",
                        clazz.getName(), directive.getName()));
            }

            switch (macro) {
                case "METHOD":
                    // quoteReplacement is needed because the name may contain "$" or backslashes.
                    // appendReplacement would otherwise treat those characters as group
                    // references.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(methodName));
                    break;
                default:
                    throw new SwazzlerException(String.format(
                        "Unknown macro in method swazzle directive definition "
                            + "{macro=%s, class=%s, method=%s}.", macro, clazz.getName(),
                        directive.getName()));
            }
        }

        matcher.appendTail(buffer);
        CtMethod swazzledMethod = CtNewMethod.make(buffer.toString(), clazz);

        // Insert a check on the class ID that forwards the call to the renamed method when the
        // runtime class ID differs from this class's own
        swazzledMethod.insertBefore(
            getSwazzleInjectCheck(swazzledMethod.getReturnType(), methodName));
        clazz.addMethod(swazzledMethod);
    }

    /**
     * This method should be called before the swazzle process of each individual class, since it
     * registers the class members that are required by the other swazzle processing methods.
     *
     * @param clazz class to swazzle, may not be null or defrost()ed
     */
    void onPreSwazzleClass(CtClass clazz) throws Exception {
        // This static long holds a CRC32 hash of this class's name and is used as its class ID. It
        // is not final, and its initial value is set through the constant initializer.
        CtField classIdField = new CtField(classPool.get("long"), "$_classId", clazz);
        classIdField.setModifiers(Modifier.STATIC);
        clazz.addField(classIdField,
            CtField.Initializer.constant(HashUtils.generateCrc32Hash(clazz.getName())));

        // The getter reads the static class ID field of this class, so the ID does not have to be
        // hard-coded in the callers
        clazz.addMethod(
            CtNewMethod.make(String.format(METHOD_DEF_GET_CLASS_ID, clazz.getName()), clazz));
    }

    //
    // Internal Methods
    //

    /**
     * Retrieves the correct class-swazzle-inject-check based on the input values.
     *
     * @param returnType         return type of the swazzled method
     * @param swazzledMethodName name of the swazzled method
     * @return inject check source code
     */
    private String getSwazzleInjectCheck(CtClass returnType, String swazzledMethodName) {
        // Void methods need the form that forwards the call and then returns. Non-void methods
        // return the forwarded result.
        return String.format(returnType.equals(CtPrimitiveType.voidType) ?
                NO_RETURN_SWAZZLE_INJECT_CHECK : RETURN_SWAZZLE_INJECT_CHECK, swazzledMethodName);
    }

    /**
     * Retrieves whatever the next swazzle method name should be based on the input class and
     * method name. This method counts the declared methods whose names start with the method
     * name followed by the method suffix, and appends that count to the name and suffix.
     *
     * @param clazz      class to swazzle, may not be null or defrost()ed
     * @param methodName method name, may not be null
     * @return name of the next swazzled method
     */
    private String getNextSwazzledMethodName(CtClass clazz, String methodName) {
        if (clazz == null) throw new IllegalArgumentException("Input class is null.");
        if (StringUtils.isBlank(methodName)) {
            throw new IllegalArgumentException("Input method Name is null or empty.");
        }

        String swazzledMethodName =
                String.format("%s%s", methodName, methodSuffix);

        // The index is the number of declared methods whose names already start with the name plus
        // the suffix. For example, with methodName "onCreate" and suffix "_s", if "onCreate_s0"
        // already exists the next name is "onCreate_s1". Applying the directive again therefore
        // yields a distinct name each time.
        long methodIndex = Arrays.stream(clazz.getDeclaredMethods())
                .filter(declaredMethod -> declaredMethod.getName().startsWith(swazzledMethodName))
                .count();

        return String.format("%s%d", swazzledMethodName, methodIndex);
    }

}
