/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class String implements java.io.Serializable, Comparable<String>, CharSequence {
    public String() {}
    /**
     * Holds no characters and valueOf gives null, unlike Java.
     */
    public int length() { return 0; }
    public char charAt(int index) { return 0; }
    public int compareTo(String other) { return 0; }
    public static String valueOf(Object o) { return null; }
}
