/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Float extends Number implements Comparable<Float> {
    public Float(float value) {}
    /**
     * valueOf gives null and every value 0, unlike Java.
     */
    public static Float valueOf(float value) { return null; }
    public float floatValue() { return 0; }
    public int intValue() { return 0; }
    public long longValue() { return 0; }
    public double doubleValue() { return 0; }
    public int compareTo(Float other) { return 0; }
}
