/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Double extends Number implements Comparable<Double> {
    public Double(double value) {}
    /**
     * valueOf gives null and every value 0, unlike Java.
     */
    public static Double valueOf(double value) { return null; }
    public double doubleValue() { return 0; }
    public int intValue() { return 0; }
    public long longValue() { return 0; }
    public float floatValue() { return 0; }
    public int compareTo(Double other) { return 0; }
}
