/*
 * Parses each broadcast into a DraradexDeviceHolding and passes it to onDeviceHolding only when
 * the intent carries the "deviceHolding" extra.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class DraradexDeviceHoldingReceiver extends BroadcastReceiver {

    static final String TAG = DraradexDeviceHoldingReceiver.class.getSimpleName();

    /**
     * Final so parsing cannot be skipped. The callback runs inside the try, so an exception thrown
     * by a subclass is logged here and never reaches the caller.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        try {

            DraradexDeviceHolding draradexDeviceHolding = DraradexDeviceHolding.fromIntent(intent);

            if (draradexDeviceHolding != null) {

                /**
                 * Call the abstract method in DraradexDeviceHoldingReceiver
                 */
                onDeviceHolding(context, draradexDeviceHolding);
            }

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(TAG, null, e);
        }
    }

    /**
     * Override to get notified when device holding information is available.
     */
    protected abstract void onDeviceHolding(Context context, DraradexDeviceHolding draradexDeviceHolding);
}
