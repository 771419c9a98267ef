/*
 * Enumerates detected activity kinds, each with an integer code equal to its declaration position,
 * from 0 to 11.
 */
package com.draradex.locationengine.lib.models.data;

/**
 * Detected activity types.
 *
 */
public enum ActivityType {
    DRIVING(0),
    IN_VEHICLE_HOLDING(1),
    IN_VEHICLE_STATIONARY(2),
    WALKING(3),
    RUNNING(4),
    BICYCLING(5),
    STILL(6),
    HOLDING(7),
    SHAKING(8),
    IN_VEHICLE(9),
    ON_FOOT(10),
    TILTING(11),
    ;

    public int code;

    /**
     * Linear scan over values(); an unknown code such as 12 or -1 throws IllegalArgumentException
     * rather than returning null.
     */
    public static ActivityType fromCode(int code) {
        for (ActivityType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("type does not exist: " + code);
    }

    ActivityType(int code) {
        this.code = code;
    }
}
