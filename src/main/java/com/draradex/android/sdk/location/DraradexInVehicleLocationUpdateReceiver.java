/*
 * Parses each broadcast into a DraradexInVehicleLocation. It passes the result to
 * onInVehicleLocationUpdate when the intent holds a "location" extra that decodes without error.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class DraradexInVehicleLocationUpdateReceiver extends BroadcastReceiver {

    static final String TAG = DraradexInVehicleLocationUpdateReceiver.class.getSimpleName();

    /**
     * Final so subclasses receive only parsed objects. Exceptions thrown by the callback are
     * caught and logged along with parse errors.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        try {

            DraradexInVehicleLocation draradexInVehicleLocation = DraradexInVehicleLocation.fromIntent(intent);

            if (draradexInVehicleLocation != null) {

                onInVehicleLocationUpdate(context, draradexInVehicleLocation);
            }

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(TAG, null, e);
        }
    }

    /**
     * Called when a DraradexInVehicleLocation update is available.
     */
    protected abstract void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation draradexInVehicleLocation);
}
