/*
 * Builds a greeting by prefixing the given name with "Hello, "; a null name gives "Hello, null".
 */
package com.example.app;

public class Greeter {

    public String greet(String name) {
        return "Hello, " + name;
    }
}
