/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package android.os;

public final class Bundle {
    public Bundle() {}
}
