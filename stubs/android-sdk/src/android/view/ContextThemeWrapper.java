/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package android.view;

public class ContextThemeWrapper extends android.content.ContextWrapper {
    public ContextThemeWrapper() { super(null); }
}
