package com.draradex.urbancanyon.lib.util;

/**
 * Angular math utilities: normalization and a Gaussian exponent helper.
 */
public final class AngleMath {

    private AngleMath() {}

    /**
     * Exponent of a Gaussian weight for angular distance d.
     *
     * @param d     angular distance (same units as {@code sigma})
     * @param sigma standard deviation; values below 1e-5 yield 0
     * @return -d^2 / (2*sigma^2)
     */
    public static double gaussianExponent(double d, double sigma) {
        // A near-zero sigma gives exponent 0 (factor exp(0) = 1) instead of dividing by it.
        if (sigma < 1e-5) return 0.0;
        return -d * d / (2.0 * sigma * sigma);
    }

    /**
     * Normalizes an angle to [-PI, PI].
     */
    public static double wrapAngle(double angle) {
        if (angle > Math.PI) {
            // This removes whole turns: angle 4 gives floor(7.14 / 6.28) = 1, so 4 − 2π ≈ −2.28.
            return angle - 2.0 * Math.PI * Math.floor((angle - (-Math.PI)) / (2.0 * Math.PI));
        }
        if (angle < -Math.PI) {
            return angle + 2.0 * Math.PI * Math.floor((Math.PI - angle) / (2.0 * Math.PI));
        }
        return angle;
    }
}
