package com.draradex.geom.commons;

/**
 * Computes a 64-bit polynomial hash of a string.
 */
public final class StringHash {

    public static long hash(String s) {
        long h = 1125899906842597L;
        for (int i = 0, n = s.length(); i < n; i++) {
            // Multiplication and addition wrap silently on overflow; an empty string returns the
            // initial value.
            h = 31 * h + s.charAt(i);
        }        
        return h;
    }
}
