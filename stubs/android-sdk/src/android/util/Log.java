/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package android.util;

public final class Log {
    private Log() {}
    /**
     * Writes nothing and returns 0; Android logs and returns bytes written.
     */
    public static int i(String tag, String msg) { return 0; }
}
