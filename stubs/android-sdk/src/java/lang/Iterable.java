/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public interface Iterable<T> {
    java.util.Iterator<T> iterator();
}
