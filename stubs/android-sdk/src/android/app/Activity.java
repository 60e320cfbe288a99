/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package android.app;

public class Activity extends android.view.ContextThemeWrapper {
    public Activity() {}
    /**
     * Does nothing here; on Android it restores the saved state.
     */
    protected void onCreate(android.os.Bundle savedInstanceState) {}
    public void setTitle(CharSequence title) {}
}
