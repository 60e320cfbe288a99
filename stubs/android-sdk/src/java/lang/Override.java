/* Stand-in for the Android platform (android.jar): only what javac, ProGuard and the example need. */
package java.lang;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface Override {}
