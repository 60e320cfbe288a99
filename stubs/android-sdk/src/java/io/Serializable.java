/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.io;

public interface Serializable {}
