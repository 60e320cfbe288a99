/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public class CloneNotSupportedException extends Exception {
    public CloneNotSupportedException() {}
    /**
     * The message is dropped here, unlike Java.
     */
    public CloneNotSupportedException(String message) {}
}
