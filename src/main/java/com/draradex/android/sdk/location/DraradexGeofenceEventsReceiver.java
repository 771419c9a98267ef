/*
 * Reports every geofence entry in a broadcast at once. The Location under "location" must carry a
 * "numGeofences" count as a string. Each index below that count is parsed by
 * DraradexGeofenceEvent.fromLocation, and the results go to the subclass together in one
 * onGeofenceEvents call.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DraradexGeofenceEventsReceiver extends BroadcastReceiver {

    static final String TAG = DraradexGeofenceEventsReceiver.class.getSimpleName();

    @Override
    public final void onReceive(Context context, Intent intent) {

        try {

            Location location = null;

            if (intent != null) {

                location = intent.getParcelableExtra("location");
            }

            if (location != null) {

                Bundle bundle = location.getExtras();

                if (bundle != null) {

                    String numGeofencesStr = bundle.getString("numGeofences");
                    int numGeofences = 0;

                    // A missing, blank or zero count means no callback. A non-numeric count throws
                    // and is logged by the catch.
                    if (numGeofencesStr != null && numGeofencesStr.trim()
                                                                  .length() > 0) {

                        numGeofences = Integer.valueOf(numGeofencesStr);

                        if (numGeofences > 0) {

                            List geofenceEvents = new ArrayList(numGeofences);

                            for (int i = 0; i < numGeofences; i++) {

                                // A failed parse yields null, and that null is still added. The
                                // list size therefore equals numGeofences, and subclasses must
                                // skip null entries.
                                DraradexGeofenceEvent draradexGeofenceEvent = DraradexGeofenceEvent.fromLocation(location, i);

                                geofenceEvents.add(draradexGeofenceEvent);
                            }

                            // The callback is inside the try, so its exceptions are logged here
                            // too.
                            onGeofenceEvents(context, geofenceEvents);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, null, e);
        }
    }

    /**
     * Override to get notified when geofence events are available.
     */
    protected abstract void onGeofenceEvents(Context context, List geofenceEvents);
}
