/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Long extends Number implements Comparable<Long> {
    public Long(long value) {}
    /**
     * valueOf gives null and every value 0, unlike Java.
     */
    public static Long valueOf(long value) { return null; }
    public long longValue() { return 0; }
    public int intValue() { return 0; }
    public float floatValue() { return 0; }
    public double doubleValue() { return 0; }
    public int compareTo(Long other) { return 0; }
}
