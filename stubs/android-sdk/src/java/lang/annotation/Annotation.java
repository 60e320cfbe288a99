/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang.annotation;

public interface Annotation {
    Class<? extends Annotation> annotationType();
}
