/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Character implements java.io.Serializable, Comparable<Character> {
    public Character(char value) {}
    /**
     * valueOf gives null here, unlike Java.
     */
    public static Character valueOf(char value) { return null; }
    public char charValue() { return 0; }
    public int compareTo(Character other) { return 0; }
}
