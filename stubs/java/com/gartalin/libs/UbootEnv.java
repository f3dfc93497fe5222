/*
 * Stand-in for the device firmware's boot-environment reader (com.gartalin.libs, not served).
 * A boot variable NAME is read from the Java system property "uboot.NAME"; null when unset.
 */
package com.gartalin.libs;

public class UbootEnv {
    public static String getEnv(String name) {
        return System.getProperty("uboot." + name);
    }
}
