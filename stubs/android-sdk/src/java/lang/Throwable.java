/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public class Throwable implements java.io.Serializable {
    public Throwable() {}
    public Throwable(String message) {}
    public Throwable(String message, Throwable cause) {}
    /**
     * Always null here, unlike Java, which returns the stored message.
     */
    public String getMessage() { return null; }
    public final void addSuppressed(Throwable exception) {}
}
