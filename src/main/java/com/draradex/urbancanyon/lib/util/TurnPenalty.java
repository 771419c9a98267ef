package com.draradex.urbancanyon.lib.util;

import com.draradex.urbancanyon.lib.model.Heading;

/**
 * Turn penalties and heading-difference helpers.
 * <p>
 * Costs by heading change:
 * <ul>
 *   <li>SIMPLE_NAVIGATION: below about 30 degrees</li>
 *   <li>SHARP_TURN: about 30-60 degrees</li>
 *   <li>POSITIVE_TURN / NEGATIVE_TURN: about 60-120 degrees, by sign of the change</li>
 *   <li>U_TURN: above about 120 degrees</li>
 * </ul>
 */
public final class TurnPenalty {

    private TurnPenalty() {}

    /** Cost of a simple continuation. */
    private static final double SIMPLE_NAVIGATION  = 0.0;
    /** Cost of a sharp turn. */
    private static final double SHARP_TURN          = 1.0;
    /** Cost of a turn with a positive heading change. */
    private static final double POSITIVE_TURN       = 5.0;
    /** Cost of a turn with a negative heading change. */
    private static final double NEGATIVE_TURN       = 10.0;
    /** Cost of a U-turn. */
    private static final double U_TURN              = 20.0;

    /** Heading change above which a U-turn is assessed (about 120 degrees). */
    private static final double U_TURN_THRESHOLD = 2.0944;
    /** Heading change below which a sharp turn is assessed (about 60 degrees). */
    private static final double SHARP_TURN_THRESHOLD = 1.0472;
    /** Heading change below which this is a simple continuation (about 30 degrees). */
    private static final double SIMPLE_THRESHOLD = 0.5236;

    /**
     * Returns the edge cost for the heading change from {@code thetaFrom} to {@code thetaTo},
     * based on the magnitude and sign of the change.
     *
     * @param thetaFrom travel heading at the end of the previous segment, in radians
     * @param thetaTo   travel heading at the start of the next segment, in radians
     * @return cost >= 0
     */
    public static double turnPenalty(Heading thetaFrom, Heading thetaTo) {
        double diff = headingDifference(thetaFrom, thetaTo);

        // Thresholds are in radians (0.5236 ≈ 30°). Tests run from small to large magnitude, so a
        // change of exactly 30° or 60° moves to the next band.
        if (Math.abs(diff) < SIMPLE_THRESHOLD) {
            return SIMPLE_NAVIGATION;
        }

        if (Math.abs(diff) < SHARP_TURN_THRESHOLD) {
            return SHARP_TURN;
        }

        // U-turns are heavily penalized
        if (Math.abs(diff) > U_TURN_THRESHOLD) {
            return U_TURN;
        }

        // Only changes of 60° to 120° reach here, and the sign alone picks the cost. A change of
        // exactly 120° still counts as a turn, not a U-turn.
        return diff > 0 ? POSITIVE_TURN : NEGATIVE_TURN;
    }

    /**
     * Signed heading difference in [-PI, PI] from thetaFrom to thetaTo.
     */
    public static double headingDifference(Heading thetaFrom, Heading thetaTo) {
        double diff = thetaTo.getBearing() - thetaFrom.getBearing();
        // A single correction lands in [-π, π] only when the raw difference lies within ±3π. For
        // example, 6.109 to 0.175 gives −5.934, corrected to +0.349 (350° to 10°).
        if (diff > Math.PI)  { diff -= 2 * Math.PI; }
        else if (diff < -Math.PI) { diff += 2 * Math.PI; }
        return diff;
    }
}
