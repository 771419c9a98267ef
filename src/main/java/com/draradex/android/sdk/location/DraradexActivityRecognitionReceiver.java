/*
 * Parses each received broadcast into a DraradexDetectedActivities and hands it to a subclass
 * through onDetectedActivities. A broadcast whose intent yields nothing is dropped without a
 * callback.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class DraradexActivityRecognitionReceiver extends BroadcastReceiver {

    static final String TAG = DraradexActivityRecognitionReceiver.class.getSimpleName();

    /**
     * Final so every subclass goes through the parse. The callback runs inside the try, so
     * exceptions from parsing or from the subclass are both caught and logged rather than thrown
     * to the system.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        try {

            DraradexDetectedActivities draradexDetectedActivities = DraradexDetectedActivities.fromIntent(intent);

            if (draradexDetectedActivities != null) {

                /**
                 * Call the abstract method in DraradexActivityRecognitionReceiver
                 */
                onDetectedActivities(context, draradexDetectedActivities);
            }

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(TAG, null, e);
        }
    }

    /**
     * Override to get notified when detected activities are available.
     */
    protected abstract void onDetectedActivities(Context context, DraradexDetectedActivities draradexDetectedActivities);
}
