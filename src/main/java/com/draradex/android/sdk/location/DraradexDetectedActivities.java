/*
 * Turns the "detectedActivities" list of bundles in an intent into one snapshot of activity
 * readings, each wrapped as a DraradexDetectedActivity, with the first treated as the most
 * probable. Only the static factory calls the private setters, so callers see the object as
 * read-only. A missing list or any failure while building yields null instead of a partial object.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DraradexDetectedActivities implements Serializable {

    private static final long serialVersionUID = -4823932595583033764L;

    static final String TAG = DraradexDetectedActivities.class.getSimpleName();

    /**
     * Factory method that builds DraradexDetectedActivities from an intent.
     * Null can be expected.
     */
    public static DraradexDetectedActivities fromIntent(Intent intent) {

        try {

            ArrayList<Bundle> detectedActivitiesBeans = null;

            if (intent != null) {

                detectedActivitiesBeans = intent.getParcelableArrayListExtra("detectedActivities");
            }

            // Both a null intent and an intent without the extra reach this branch.
            if (detectedActivitiesBeans == null) {

                return null;
            }

            DraradexDetectedActivities draradexDetectedActivities = new DraradexDetectedActivities();
            int size = detectedActivitiesBeans.size();
            List<DraradexDetectedActivity> detectedActivities = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {

                Bundle bundle = detectedActivitiesBeans.get(i);
                // An unknown type code makes this constructor throw, which discards the whole
                // result in the catch rather than skipping the one entry.
                DraradexDetectedActivity draradexDetectedActivity = new DraradexDetectedActivity(bundle);

                // The first bundle is taken as most probable, so the sender's order matters. An
                // empty list leaves mostProbableActivity null and detectedActivities empty.
                if (i == 0) {

                    draradexDetectedActivities.setMostProbableActivity(draradexDetectedActivity);
                }

                detectedActivities.add(draradexDetectedActivity);
            }

            draradexDetectedActivities.setDetectedActivities(detectedActivities);

            return draradexDetectedActivities;

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(TAG, null, e);
        }

        return null;
    }

    DraradexDetectedActivity mostProbableActivity;
    /**
     * Holds DraradexDetectedActivity elements in bundle order, as a raw List.
     */
    List detectedActivities;

    private DraradexDetectedActivities() {}

    private void setDetectedActivities(List detectedActivities) {
        this.detectedActivities = detectedActivities;
    }

    private void setMostProbableActivity(DraradexDetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    @Override
    public String toString() {
        return "DraradexDetectedActivities [mostProbableActivity=" + mostProbableActivity + ", detectedActivities=" + detectedActivities + "]";
    }

    public DraradexDetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public List getDetectedActivities() {
        return detectedActivities;
    }
}
