/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Short extends Number implements Comparable<Short> {
    public Short(short value) {}
    /**
     * valueOf gives null and every value 0, unlike Java.
     */
    public static Short valueOf(short value) { return null; }
    public short shortValue() { return 0; }
    public int intValue() { return 0; }
    public long longValue() { return 0; }
    public float floatValue() { return 0; }
    public double doubleValue() { return 0; }
    public int compareTo(Short other) { return 0; }
}
