/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class StringBuilder implements java.io.Serializable, CharSequence {
    public StringBuilder() {}
    public StringBuilder(String s) {}
    /**
     * Appends are dropped and toString gives null, unlike the JDK, which keeps text.
     */
    public StringBuilder append(String s) { return this; }
    public StringBuilder append(Object o) { return this; }
    public StringBuilder append(char c) { return this; }
    public StringBuilder append(int i) { return this; }
    public StringBuilder append(long l) { return this; }
    public StringBuilder append(boolean b) { return this; }
    public StringBuilder append(float f) { return this; }
    public StringBuilder append(double d) { return this; }
    public int length() { return 0; }
    public char charAt(int index) { return 0; }
    public String toString() { return null; }
}
