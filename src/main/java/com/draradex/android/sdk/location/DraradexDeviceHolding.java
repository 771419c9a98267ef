/*
 * Builds a device-holding report from an intent: a holding flag plus the activity readings carried
 * in the same intent. The "deviceHolding" extra decides whether a report exists at all, while the
 * activity list is optional. Any exception during building is logged and turned into null.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

public class DraradexDeviceHolding implements Serializable {

    private static final long serialVersionUID = 9147448257928402149L;

    static final String TAG = DraradexDeviceHolding.class.getSimpleName();

    /**
     * Factory method that builds DraradexDeviceHolding from an intent.
     * Null can be expected.
     */
    public static DraradexDeviceHolding fromIntent(Intent intent) {

        try {

            // Presence is checked first, so an intent lacking the key yields null rather than a
            // report that says not holding.
            if (intent == null || !intent.hasExtra("deviceHolding")) {

                return null;
            }

            boolean deviceHolding = intent.getBooleanExtra("deviceHolding", false);
            // Reuses the activity parser on the same intent. This is null when the intent carries
            // no "detectedActivities" list, and the report is still returned.
            DraradexDetectedActivities draradexDetectedActivities = DraradexDetectedActivities.fromIntent(intent);
            DraradexDeviceHolding draradexDeviceHolding = new DraradexDeviceHolding();

            draradexDeviceHolding.setHolding(deviceHolding);
            draradexDeviceHolding.setDetectedActivities(draradexDetectedActivities);

            return draradexDeviceHolding;

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(TAG, null, e);
        }

        return null;
    }

    boolean holding;

    /**
     * May be null when the intent had no activity list.
     */
    DraradexDetectedActivities detectedActivities;

    private DraradexDeviceHolding() {

    }

    private void setDetectedActivities(DraradexDetectedActivities draradexDetectedActivities) {

        this.detectedActivities = draradexDetectedActivities;
    }

    private void setHolding(boolean deviceHolding) {

        this.holding = deviceHolding;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder("DraradexDeviceHolding{");
        sb.append("holding=")
          .append(holding);
        sb.append(", detectedActivities=")
          .append(detectedActivities);
        sb.append('}');

        return sb.toString();
    }

    public boolean isHolding() {

        return holding;
    }

    public DraradexDetectedActivities getDetectedActivities() {

        return detectedActivities;
    }
}
