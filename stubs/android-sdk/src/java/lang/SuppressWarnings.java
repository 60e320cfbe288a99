/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
public @interface SuppressWarnings {
    String[] value();
}
