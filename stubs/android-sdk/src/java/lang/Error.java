/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public class Error extends Throwable {
    public Error() {}
    /**
     * The message is dropped here, unlike Java.
     */
    public Error(String message) {}
}
