/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

public class Object {
    public Object() {}
    public final native Class<?> getClass();
    public native int hashCode();
    public boolean equals(Object o) { return this == o; }
    /**
     * Gives null here; Java gives the class name and hash.
     */
    public String toString() { return null; }
    protected native Object clone() throws CloneNotSupportedException;
}
