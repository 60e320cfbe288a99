/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Boolean implements java.io.Serializable, Comparable<Boolean> {
    public Boolean(boolean value) {}
    /**
     * valueOf gives null and parseBoolean gives false, unlike Java.
     */
    public static Boolean valueOf(boolean value) { return null; }
    public static boolean parseBoolean(String s) { return false; }
    public boolean booleanValue() { return false; }
    public int compareTo(Boolean other) { return 0; }
}
