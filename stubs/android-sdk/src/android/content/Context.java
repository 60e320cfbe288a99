/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package android.content;

public abstract class Context {
    public Context() {}
}
