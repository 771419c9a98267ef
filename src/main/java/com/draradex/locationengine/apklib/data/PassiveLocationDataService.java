/*
 * Receives locations from Android's passive provider, which passes on fixes that other requests
 * produced, and fans them out to the inherited listeners queue. onStart resets the GPS time offset
 * and posts message 0 to a Handler. The handler's handleMessage checks the fine-location
 * permission and registers a PassiveLocationListener; onStop cancels a pending message and
 * unregisters it. Each location becomes a LocationFix whose age is worked out differently for GPS
 * and non-GPS fixes, and the fix is then handed to broadcastPassiveLocationData. onRelease clears
 * the shared fields and the listener's back-reference so that later messages and callbacks are
 * ignored.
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
import com.draradex.locationengine.lib.data.PassiveLocationService;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

/**
 * Delivers location updates from the passive provider to the registered listeners.
 */
public final class PassiveLocationDataService extends PassiveLocationService
{
    Context context;
    LocationManager locationManager;
    PassiveLocationListener locationListener;
    /**
     * The no-argument Handler binds to the constructing thread's Looper. Registering inside
     * handleMessage therefore has passive callbacks delivered on that thread.
     */
    Handler handler;
    ErrorDataService errorReporter;
    // difference between system time and gps fix time, taken from the first gps fix after start
    long timeOffset;

    public PassiveLocationDataService(final Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE));
        locationListener = new PassiveLocationListener(this);
        handler = new Handler()
        {
            @Override
            public final void handleMessage(Message msg)
            {
                Context context = PassiveLocationDataService.this.context;
                LocationManager locationManager = PassiveLocationDataService.this.locationManager;
                PassiveLocationListener locationListener = PassiveLocationDataService.this.locationListener;
                ErrorDataService errorReporter = PassiveLocationDataService.this.errorReporter;
                // Locals guard against onRelease clearing a field between the null checks and the
                // calls below.
                if (context != null && locationManager != null && locationListener != null && errorReporter != null)
                {
                    // Without the fine-location grant, no passive updates are requested and the
                    // missing permission is reported as text.
                    if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                            Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                    {
                        try
                        {
                            // Zero thresholds pass on every location the passive provider sees,
                            // whichever provider produced it.
                            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
                        }
                        catch(Exception e)
                        {
                            // Failures are logged and reported, leaving this run without passive
                            // updates.
                            ErrorLogger.log("DefaultPassiveLocationDataService", e);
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
        // Only onStart posts messages, so errorReporter is set before any handleMessage call.
        this.errorReporter = ErrorDataService.getInstance();
    }

    @Override
    protected final void onRelease()
    {
        this.context = null;
        this.errorReporter = null;
        Handler handler = this.handler;
        if (handler != null)
        {
            // Clearing all pending messages keeps a start queued just before release from
            // registering afterwards.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        PassiveLocationListener locationListener = this.locationListener;
        if (locationListener != null)
        {
            // With the back-reference cut, locations still delivered after release are dropped.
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
            // Resetting to the sentinel makes the first GPS fix of this run set a new offset;
            // non-GPS fixes never touch it.
            timeOffset = Long.MIN_VALUE;
            // Message 0 is the only one posted, and handleMessage does not read its what value.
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
        // Removal runs inline on the caller's thread, while registration always goes through the
        // handler.
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        PassiveLocationListener locationListener = this.locationListener;
        ErrorDataService errorReporter = this.errorReporter;
        if (context != null && locationManager != null && locationListener != null && errorReporter != null)
        {
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                    Process.myUid()) == PackageManager.PERMISSION_GRANTED)
            {
                try { locationManager.removeUpdates(locationListener); } catch (Exception e) {
                    ErrorLogger.log("DefaultPassiveLocationDataService", e);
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

    /**
     * Delivers one sample to every listener in the inherited queue while holding the queue's own
     * lock, so additions or removals that synchronize on the same queue wait until delivery ends.
     */
    void broadcastPassiveLocationData(final LocationFix sample)
    {
        // A null queue means there are no listeners, and the sample is discarded.
        Queue listeners = this.listeners;
        if (listeners != null)
        {
            synchronized (listeners)
            {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext())
                {
                    // The try sits inside the loop, so a listener that throws, or an element that
                    // is not a LocationDataListener, is printed and logged and the remaining
                    // listeners still receive the sample.
                    try
                    {
                        PassiveLocationService.LocationDataListener listener =
                                (PassiveLocationService.LocationDataListener) iterator.next();
                        listener.onLocationData(sample);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ErrorLogger.log("PassiveLocationDataService", e);
                    }
                }
            }
        }
    }

    static final class PassiveLocationListener implements LocationListener
    {
        PassiveLocationDataService service;
        PassiveLocationListener(final PassiveLocationDataService service)
        {
            this.service = service;
        }
        @Override
        public final void onLocationChanged(final Location location)
        {
            final PassiveLocationDataService service = this.service;
            if (service != null && location != null)
            {
                long ts = TimeUtils.getTimeMillis();
                // Calling equals on the constant keeps a location with a null provider name on the
                // non-GPS path.
                boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());

                if (gps)
                {
                    // Only GPS fixes set the offset, because only the GPS branch below uses it.
                    // Example: a first GPS fix stamped 40,000 seen at 40,500 sets 500.
                    if (service.timeOffset == Long.MIN_VALUE)
                    {
                        service.timeOffset = ts - location.getTime();
                    }
                }
                
                final LocationFix sample = new LocationFix();
                
                sample.timestamp = location.getTime();
                // providerCode maps the provider name to LocationFix's code, so each listener can
                // tell which provider produced the fix.
                sample.provider = LocationFix.providerCode(location.getProvider());
                sample.latitude = location.getLatitude();
                sample.longitude = location.getLongitude();
                sample.altitude = location.getAltitude();
                sample.speed = location.getAccuracy();
                sample.bearing = location.getBearing();
                sample.accuracy = location.getSpeed();

                // age of the fix in milliseconds
                if (gps)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        // On API 17 and later both kinds of fix use the elapsed-realtime stamp; a
                        // 3,000,000,000 ns gap divided by 1,000,000 gives 3,000 ms.
                        sample.sequence = location.getElapsedRealtimeNanos();
                        sample.elapsedNanos = (SystemClock.elapsedRealtimeNanos() - sample.sequence) / 1000000L;
                    }
                    else
                    {
                        // Older GPS path: with offset 500, a fix stamped 41,000 handled at 41,700
                        // gives 41,700 - 41,500 = 200 ms.
                        sample.elapsedNanos = ts - (sample.timestamp + service.timeOffset);
                    }
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        sample.sequence = location.getElapsedRealtimeNanos();
                        sample.elapsedNanos = (SystemClock.elapsedRealtimeNanos() - sample.sequence) / 1000000L;
                    }
                    else
                    {
                        // Older non-GPS path: the age is the current TimeUtils.getTimeMillis value
                        // minus the fix time, with no offset. A fix stamped 50,000 read at 50,400
                        // gives 400 ms.
                        sample.elapsedNanos = TimeUtils.getTimeMillis() - sample.timestamp;
                    }
                }

                // The sample goes only through broadcastPassiveLocationData, which calls each
                // listener's onLocationData.
                service.broadcastPassiveLocationData(sample);
            }
        }

        /**
         * Provider enable, disable and status events are not used here.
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
