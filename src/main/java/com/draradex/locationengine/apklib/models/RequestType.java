/*
 * Kinds of client request, each tied to a fixed integer code that fromCode maps back to its
 * constant.
 */
package com.draradex.locationengine.apklib.models;

public enum RequestType {
    ActivityChange(0),
    ActivityUpdate(1),
    DeviceHolding(2),
    Geofence(3),
    InVehicleLocationProvider(4);

    public int code;
    RequestType(int code) {
        this.code = code;
    }

    /**
     * Linear scan over values(): fromCode(3) returns Geofence, and an unmatched code such as 5
     * throws IllegalArgumentException.
     */
    public static RequestType fromCode(int code) {
        for (RequestType type : RequestType.values()) {
            if (code == type.code) {
                return type;
            }
        }
        throw new IllegalArgumentException("type does not exist: " + code);
    }
}
