/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class StringBuffer implements java.io.Serializable, CharSequence {
    public StringBuffer() {}
    public StringBuffer(String s) {}
    /**
     * Appends are dropped and toString gives null, unlike the JDK, which keeps text.
     */
    public StringBuffer append(String s) { return this; }
    public StringBuffer append(Object o) { return this; }
    public StringBuffer append(char c) { return this; }
    public StringBuffer append(int i) { return this; }
    public StringBuffer append(long l) { return this; }
    public StringBuffer append(boolean b) { return this; }
    public StringBuffer append(float f) { return this; }
    public StringBuffer append(double d) { return this; }
    public int length() { return 0; }
    public char charAt(int index) { return 0; }
    public String toString() { return null; }
}
