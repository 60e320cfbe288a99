/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public class RuntimeException extends Exception {
    public RuntimeException() {}
    /**
     * The message is dropped here, unlike Java.
     */
    public RuntimeException(String message) {}
}
