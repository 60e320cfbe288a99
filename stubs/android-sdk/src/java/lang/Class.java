/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Class<T> implements java.io.Serializable {
    private Class() {}
    /**
     * Names come back null here, unlike Java.
     */
    public String getName() { return null; }
    public String getSimpleName() { return null; }
}
