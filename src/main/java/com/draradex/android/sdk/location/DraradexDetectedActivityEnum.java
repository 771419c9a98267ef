/*
 * Maps the integer activity codes found in incoming bundles to named constants. The codes are not
 * contiguous.
 */
package com.draradex.android.sdk.location;

public enum DraradexDetectedActivityEnum {

    DRIVING(0), IN_VEHICLE_HOLDING(1), WALKING(3), STILL(6), HOLDING(7), SHAKING(8), IN_VEHICLE(9), ON_FOOT(10), TILTING(11);

    /**
     * Scans all constants in turn. A code with no constant, such as 2, 4 or 5, throws
     * IllegalArgumentException instead of returning null.
     */
    public static DraradexDetectedActivityEnum valueOf(int type) {

        for (DraradexDetectedActivityEnum draradexDetectedActivityType:DraradexDetectedActivityEnum.values()) {

            if (type == draradexDetectedActivityType.type) {

                return draradexDetectedActivityType;
            }
        }

        throw new IllegalArgumentException("type does not exist: " + type);
    }

    private int type;

    private DraradexDetectedActivityEnum(int type) {

        this.type = type;
    }

}
