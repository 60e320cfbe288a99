/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Integer extends Number implements Comparable<Integer> {
    public Integer(int value) {}
    /**
     * valueOf gives null and every value 0, unlike Java.
     */
    public static Integer valueOf(int value) { return null; }
    public int intValue() { return 0; }
    public long longValue() { return 0; }
    public float floatValue() { return 0; }
    public double doubleValue() { return 0; }
    public int compareTo(Integer other) { return 0; }
}
