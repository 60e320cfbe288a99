/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public abstract class Enum<E extends Enum<E>> implements Comparable<E>, java.io.Serializable {
    protected Enum(String name, int ordinal) {}
    /**
     * Name and ordinal are not kept here, unlike Java.
     */
    public final String name() { return null; }
    public final int ordinal() { return 0; }
    public final int compareTo(E other) { return 0; }
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name) { return null; }
}
