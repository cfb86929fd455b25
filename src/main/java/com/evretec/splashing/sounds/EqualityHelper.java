/*
 * True when both are null, else a.equals(b); equals is never called on null.
 */
package com.evretec.splashing.sounds;

/** Null-safe equality. */
final class EqualityHelper {
    private EqualityHelper() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
