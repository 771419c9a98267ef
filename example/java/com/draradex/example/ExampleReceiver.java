package com.draradex.example;

import android.content.Context;

import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventReceiver;

/**
 * The example app's receiver: prints each geofence event it gets.
 */
public class ExampleReceiver extends DraradexGeofenceEventReceiver {

    @Override
    protected void onGeofenceEvent(Context context, DraradexGeofenceEvent event) {
        System.out.println("ExampleReceiver got " + event);
    }
}
