/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.util;

public interface Iterator<E> {
    boolean hasNext();
    E next();
}
