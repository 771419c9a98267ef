/*
 * Prints each map-matched in-vehicle update as one line listing the coordinates of its points.
 */
package com.draradex.example;

import android.content.Context;
import android.location.Location;

import com.draradex.android.sdk.location.DraradexInVehicleLocation;
import com.draradex.android.sdk.location.DraradexInVehicleLocationUpdateReceiver;

/**
 * The example app's in-vehicle receiver: prints each map-matched update it gets.
 */
public class ExampleCarReceiver extends DraradexInVehicleLocationUpdateReceiver {

    @Override
    protected void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation location) {
        StringBuilder points = new StringBuilder();
        // getPoints yields plain objects and each is cast to Location. %.6f prints six decimals,
        // about 0.1 m of latitude, so a point shows as (37.779000, -122.420000).
        for (Object point : location.getPoints()) {
            points.append(String.format(" (%.6f, %.6f)", ((Location) point).getLatitude(), ((Location) point).getLongitude()));
        }
        System.out.println("ExampleCarReceiver got a map-matched update:" + points);
    }
}
