/*
 * Delivers the first geofence entry of each broadcast to onGeofenceEvent. A broadcast whose entry
 * cannot be parsed is dropped.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DraradexGeofenceEventReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Unlike the other receivers, this one has no try, so an exception thrown by the subclass
        // callback propagates out of onReceive.
        DraradexGeofenceEvent draradexGeofenceEvent = DraradexGeofenceEvent.fromIntent(intent);

        if (draradexGeofenceEvent != null) {

            onGeofenceEvent(context, draradexGeofenceEvent);
        }
    }

    /**
     * Override to get notified when a geofence event is available.
     */
    protected abstract void onGeofenceEvent(Context context, DraradexGeofenceEvent draradexGeofenceEvent);
}
