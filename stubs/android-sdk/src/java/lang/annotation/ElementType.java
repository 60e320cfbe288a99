/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang.annotation;

public enum ElementType { TYPE, FIELD, METHOD, PARAMETER, CONSTRUCTOR, LOCAL_VARIABLE, ANNOTATION_TYPE, PACKAGE }
