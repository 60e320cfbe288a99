/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public class Exception extends Throwable {
    public Exception() {}
    /**
     * The message is dropped here, unlike Java.
     */
    public Exception(String message) {}
}
