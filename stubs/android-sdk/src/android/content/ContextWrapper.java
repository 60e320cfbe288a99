/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package android.content;

public class ContextWrapper extends Context {
    /**
     * The base is dropped here; Android keeps it and delegates to it.
     */
    public ContextWrapper(Context base) {}
}
