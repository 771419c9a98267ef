/*
 * Streams GPS fixes from Android's LocationManager into the engine's location data service as
 * LocationFix samples. onStart resets the time offset and posts message 0 to a Handler. The
 * handler's handleMessage checks the fine-location permission and registers a GpsLocationListener
 * for GPS updates; onStop drops any pending message and removes those updates. Each fix reaches
 * onLocationChanged, which copies its fields into a LocationFix, works out the fix's age and
 * passes it to notifyLocationUpdate. onRelease clears the shared fields and the listener's
 * back-reference, so afterwards the handler, the listener and the public methods all fall through
 * their null checks.
 */
package com.draradex.locationengine.apklib.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.draradex.logging.ErrorLogger;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.Map;

public final class GpsLocationDataService extends LocationDataService
{
    Context context;
    LocationManager locationManager;
    /**
     * The listener holds a back-reference to this service, and onRelease breaks the link from both
     * sides.
     */
    GpsLocationListener locationListener;
    /**
     * Handler() with no arguments binds to the Looper of the thread running the constructor, so
     * that thread must have one. Registering from handleMessage makes LocationManager deliver
     * fixes on that same Looper.
     */
    Handler handler;
    ErrorDataService errorReporter;
    // difference between system time and fix time, taken from the first fix after start
    long timeOffset;

    public GpsLocationDataService(final Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE));
        locationListener = new GpsLocationListener(this);
        handler = new Handler()
        {
            @Override
            public final void handleMessage(Message msg)
            {
                Context context = GpsLocationDataService.this.context;
                LocationManager locationManager = GpsLocationDataService.this.locationManager;
                GpsLocationListener locationListener = GpsLocationDataService.this.locationListener;
                ErrorDataService errorReporter = GpsLocationDataService.this.errorReporter;
                // Every field is copied into a local and checked, because onRelease may have
                // nulled them between posting and handling the message.
                if (context != null && locationManager != null && locationListener != null && errorReporter != null)
                {
                    // Only an explicit grant proceeds. Without one, nothing is registered and the
                    // missing permission is reported as a message rather than an exception.
                    if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                            Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                    {
                        try
                        {
                            // A minimum time of 0 and a minimum distance of 0 ask for every fix
                            // the GPS provider produces.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        }
                        catch(Exception e)
                        {
                            // A failed registration, such as a SecurityException, is logged and
                            // reported, and the service then simply receives no fixes.
                            ErrorLogger.log("DefaultLocationDataService", e);
                            errorReporter.reportError(e);
                        }
                    }
                    else
                    {
                        errorReporter.reportMessage("Permission not granted: " +
                                Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            }
        };
        this.errorReporter = ErrorDataService.getInstance();
    }

    /**
     * Source codes map 0 to the network provider, 1 to GPS and 2 to passive. Any other code, a
     * released service, a missing permission or an exception from the query returns false.
     */
    @Override
    public final boolean isSourceEnabled(final int source)
    {
        Context context = this.context;
        ErrorDataService errorReporter = this.errorReporter;
        LocationManager locationManager = this.locationManager;
        if (context != null && errorReporter != null && locationManager != null)
        {
            // checkPermission returns either GRANTED or DENIED, so this accepts the same cases as
            // the equality tests in the other methods.
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                    Process.myUid()) != PackageManager.PERMISSION_DENIED)
            {
                try
                {
                    switch(source)
                    {
                        case 0:
                        {
                            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        }
                        case 1:
                        {
                            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        }
                        case 2:
                        {
                            return locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                        }
                    }
                }
                catch(Exception e)
                {
                    ErrorLogger.log("DefaultLocationDataService", e);
                    errorReporter.reportError(e);
                }
            }
            else
            {
                errorReporter.reportMessage("Permission not granted: " +
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        return false;
    }
    
    @Override
    protected final void onRelease()
    {
        // Clearing context and errorReporter is enough on its own to turn a queued start message
        // into a no-op, and removeCallbacksAndMessages(null) below also discards it outright.
        this.context = null;
        this.errorReporter = null;
        Handler handler = this.handler;
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        GpsLocationListener locationListener = this.locationListener;
        if (locationListener != null)
        {
            // With service nulled, any fix LocationManager still delivers to this listener is
            // ignored.
            locationListener.service = null;
            this.locationListener = null;
        }
        this.locationManager = null;
    }

    @Override
    protected final void onStart(final Map params)
    {
        Handler handler = this.handler;
        if (handler != null)
        {
            // Long.MIN_VALUE marks the offset as unset, so the first fix of each run recomputes
            // it.
            timeOffset = Long.MIN_VALUE;
            // Registration is posted rather than done here so that it runs on the handler's Looper
            // thread. Message 0 is the only kind sent, and handleMessage never looks at what.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected final void onStop(final Map params)
    {
        Handler handler = this.handler;
        if (handler != null)
        {
            // A start message still queued would request updates after this stop.
            handler.removeMessages(0);
        }
        // Removal runs inline on the caller's thread, unlike registration, which always goes
        // through the handler.
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        GpsLocationListener locationListener = this.locationListener;
        ErrorDataService errorReporter = this.errorReporter;
        if (context != null && locationManager != null && locationListener != null && errorReporter != null)
        {
            // removeUpdates is attempted only when permission is granted; otherwise only a message
            // is reported.
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                    Process.myUid()) == PackageManager.PERMISSION_GRANTED)
            {
                try { locationManager.removeUpdates(locationListener); } catch (Exception e)
                {
                    ErrorLogger.log("DefaultLocationDataService", e);
                    errorReporter.reportError(e);
                }
            }
            else
            {
                errorReporter.reportMessage("Permission not granted: " +
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    static final class GpsLocationListener implements LocationListener
    {
        GpsLocationDataService service;
        GpsLocationListener(final GpsLocationDataService service)
        {
            this.service = service;
        }
        @Override
        public final void onLocationChanged(final Location location)
        {
            final GpsLocationDataService service = this.service;
            if (service != null && location != null)
            {
                long ts = TimeUtils.getTimeMillis();
                // Example: if the first fix has time 9,200 while TimeUtils.getTimeMillis returns
                // 10,000, timeOffset becomes 800. That first fix's age on the older path then
                // computes as 10,000 - (9,200 + 800) = 0.
                if (service.timeOffset == Long.MIN_VALUE)
                {
                    service.timeOffset = ts - location.getTime();
                }

                final LocationFix sample = new LocationFix();
                
                sample.timestamp = location.getTime();
                // providerCode turns the provider name string into the code stored in LocationFix.
                sample.provider = LocationFix.providerCode(location.getProvider());
                sample.latitude = location.getLatitude();
                sample.longitude = location.getLongitude();
                sample.altitude = location.getAltitude();
                sample.speed = location.getAccuracy();
                sample.bearing = location.getBearing();
                sample.accuracy = location.getSpeed();

                // age of the fix in milliseconds
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    // Both readings use the elapsed-realtime clock in nanoseconds. A fix stamped
                    // 5,000,000,000 and read at 7,500,000,000 gives (7,500,000,000 -
                    // 5,000,000,000) / 1,000,000 = 2,500 ms.
                    sample.sequence = location.getElapsedRealtimeNanos();
                    sample.elapsedNanos = (SystemClock.elapsedRealtimeNanos() - sample.sequence) / 1000000L;
                }
                else
                {
                    // Below API 17 the fix has no elapsed-realtime stamp, so the offset is used
                    // instead. A later fix with time 12,000 handled at 13,300 with offset 800
                    // gives 13,300 - 12,800 = 500 ms.
                    sample.elapsedNanos = ts - (sample.timestamp + service.timeOffset);
                }

                // The finished sample goes to the inherited notifyLocationUpdate on the thread
                // that delivers the callback.
                service.notifyLocationUpdate(sample);
            }
        }

        /**
         * Provider enable, disable and status events are ignored; isSourceEnabled queries provider
         * state directly instead.
         */
        @Override
        public final void onProviderDisabled(String provider)
        {
        }

        @Override
        public final void onProviderEnabled(String provider)
        {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
}
