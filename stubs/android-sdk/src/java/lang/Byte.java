/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public final class Byte extends Number implements Comparable<Byte> {
    public Byte(byte value) {}
    /**
     * valueOf gives null and every value 0, unlike Java.
     */
    public static Byte valueOf(byte value) { return null; }
    public byte byteValue() { return 0; }
    public int intValue() { return 0; }
    public long longValue() { return 0; }
    public float floatValue() { return 0; }
    public double doubleValue() { return 0; }
    public int compareTo(Byte other) { return 0; }
}
