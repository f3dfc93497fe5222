/*
 * Stand-in for the device firmware's copy-protection check (com.gartalin.libs, not served).
 * It always refuses: the check stays in force on any machine that is not the device. Only a
 * test's Robolectric shadow passes it.
 */
package com.gartalin.libs;

public class Protect {
    public static boolean verify() {
        return false;
    }
}
