/*
 * A Robolectric shadow whose verify always returns true, standing in for Protect.verify in tests
 * that use it.
 */
package com.gartalin.libs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Tests begin behind the device's protection check: this shadow is the only thing that passes it. */
@Implements(Protect.class)
public class ShadowProtect {
    @Implementation
    public static boolean verify() {
        return true;
    }
}
