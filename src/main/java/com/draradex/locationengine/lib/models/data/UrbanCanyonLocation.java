package com.draradex.locationengine.lib.models.data;

import java.util.List;

/**
 * Location fix built from an urban canyon model location.
 */
public final class UrbanCanyonLocation extends LocationFix {

    public List history;

    /**
     * Provider is fixed at 3, which providerName reports as "draradex". The urban canyon elapsed
     * realtime nanos go into sequence, not elapsedNanos.
     */
    public UrbanCanyonLocation(com.draradex.urbancanyon.lib.model.LocationFix urbanCanyonLocation) {
        super(urbanCanyonLocation.getTimestampMillis(),
                3, //DraraDexLocation provider
                urbanCanyonLocation.getLatitude(),
                        urbanCanyonLocation.getLongitude(),
                        urbanCanyonLocation.altitude,
                        urbanCanyonLocation.speed,
                (urbanCanyonLocation.bearingRad != null ? (Double.valueOf(Math.toDegrees(urbanCanyonLocation.bearingRad))) : null),
                        urbanCanyonLocation.accuracy
        );
        this.sequence = urbanCanyonLocation.elapsedRealtimeNanos;
    }

    /**
     * history starts null with this constructor.
     */
    public UrbanCanyonLocation(LocationFix that) {
       super(that);
    }
}
