/*
 * Wraps a broadcast Location as an in-vehicle fix and, when its extras carry a point count,
 * decodes a trail of points into objects of the same class. Each point is built from one
 * pipe-separated string under "p_0", "p_1" and so on. A point of the wrong shape is skipped, but a
 * value that fails to parse as a number aborts the whole decode, and the factory returns null.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.draradex.locationengine.lib.models.data.LocationFix;

import java.util.ArrayList;
import java.util.List;

public class DraradexInVehicleLocation extends Location {

    static final String TAG = DraradexInVehicleLocation.class.getSimpleName();

    /**
     * Factory method that builds DraradexInVehicleLocation from an intent.
     * Null can be expected.
     */
    public static DraradexInVehicleLocation fromIntent(Intent intent) {

        try {

            Location location = null;

            if (intent != null) {

                location = intent.getParcelableExtra("location");
            }

            if (location == null) {

                return null;
            }

            // The copy constructor carries over the source's fields, extras included.
            DraradexInVehicleLocation draradexInVehicleLocation = new DraradexInVehicleLocation(location);
            Bundle bundle = location.getExtras();

            // Without a "numPoints" key, points stays null rather than empty. With the key
            // present, a null or non-numeric count throws, and the factory returns null.
            if (bundle != null && bundle.containsKey("numPoints")) {

                int numPoints = Integer.valueOf(bundle.getString("numPoints"));
                List<Location> points = new ArrayList<>(numPoints);

                for (int i = 0; i < numPoints; i++) {

                    String data = bundle.getString("p_" + i);
                    // A missing "p_i" key leaves data null, so split throws and the whole result
                    // is null, not just this point.
                    String[] parts = data.split("\\|");
                    int numParts = parts != null ? parts.length : 0;

                    // Exactly eight fields are required. Any other count drops the point with no
                    // log.
                    if (numParts == 8) {

                        // Points use the private constructor, so their provider is whatever
                        // LocationFix.providerName(3) returns, not the outer location's provider.
                        DraradexInVehicleLocation draradexInVehicleLocationPoint = new DraradexInVehicleLocation();

                        String s = parts[0];
                        int pos = s.lastIndexOf("\"");
                        // A field with no quote skips only this point. The continue leaves the
                        // partly filled point out of the list.
                        if (pos == -1) {

                            continue;
                        }

                        // The first field skips two leading characters and each later field skips
                        // one, all ending before the last quote. For a field "12.5", substring(1,
                        // 5) gives 12.5.
                        draradexInVehicleLocationPoint.setLatitude(Double.valueOf(s.substring(2, pos)));

                        s = parts[1];
                        pos = s.lastIndexOf("\"");
                        if (pos == -1) {

                            continue;
                        }

                        draradexInVehicleLocationPoint.setLongitude(Double.valueOf(s.substring(1, pos)));

                        s = parts[2];
                        pos = s.lastIndexOf("\"");
                        if (pos == -1) {

                            continue;
                        }

                        draradexInVehicleLocationPoint.setAltitude(Double.valueOf(s.substring(1, pos)));

                        s = parts[3];
                        pos = s.lastIndexOf("\"");
                        if (pos == -1) {

                            continue;
                        }

                        // Time is read as a long, so a fractional value throws
                        // NumberFormatException and ends the decode.
                        draradexInVehicleLocationPoint.setTime(Long.valueOf(s.substring(1, pos)));

                        s = parts[4];
                        pos = s.lastIndexOf("\"");
                        if (pos == -1) {

                            continue;
                        }

                        draradexInVehicleLocationPoint.setAccuracy(Float.valueOf(s.substring(1, pos)));

                        s = parts[5];
                        pos = s.lastIndexOf("\"");
                        if (pos == -1) {

                            continue;
                        }

                        draradexInVehicleLocationPoint.setSpeed(Float.valueOf(s.substring(1, pos)));

                        s = parts[6];
                        pos = s.lastIndexOf("\"");
                        if (pos == -1) {

                            continue;
                        }

                        draradexInVehicleLocationPoint.setBearing(Float.valueOf(s.substring(1, pos)));

                        // setElapsedRealtimeNanos exists only from API 17. On older devices the
                        // eighth field is ignored, and the point is added without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                            s = parts[7];
                            pos = s.lastIndexOf("\"");
                            if (pos == -1) {

                                continue;
                            }

                            draradexInVehicleLocationPoint.setElapsedRealtimeNanos(Long.valueOf(s.substring(1, pos)));

                            points.add(draradexInVehicleLocationPoint);

                        } else {

                            points.add(draradexInVehicleLocationPoint);
                        }
                    }
                }

                // Stores only the points that passed, so the list may be shorter than numPoints.
                draradexInVehicleLocation.setPoints(points);
            }

            return draradexInVehicleLocation;

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(TAG, null, e);
        }

        return null;
    }

    List points;

    private DraradexInVehicleLocation() {
        super(LocationFix.providerName(3));
    }

    private DraradexInVehicleLocation(Location location) {
        super(location);
    }

    private void setPoints(List points) {

        this.points = points;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder("DraradexInVehicleLocation{");
        sb.append("points=")
          .append(points);
        sb.append("} ")
          .append(super.toString());

        return sb.toString();
    }

    public List getPoints() {

        return points;
    }
}
