package com.draradex.example;

import android.content.Context;

import com.draradex.android.sdk.location.DraradexInVehicleLocation;
import com.draradex.android.sdk.location.DraradexInVehicleLocationUpdateReceiver;

/**
 * The example app's in-vehicle receiver: prints each map-matched update it gets.
 */
public class ExampleCarReceiver extends DraradexInVehicleLocationUpdateReceiver {

    @Override
    protected void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation location) {
        System.out.println("ExampleCarReceiver got " + location.getPoints());
    }
}
