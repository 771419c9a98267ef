/*
 * Supplies GPS fixes to the engine as ground-truth samples rather than ordinary location updates.
 * onStart clears the time offset and posts message 0 to a Handler. The handler's handleMessage
 * checks the fine-location permission and registers a GroundTruthLocationListener with the GPS
 * provider; onStop cancels a pending message and unregisters that listener. Each fix is copied
 * into a LocationFix, given an age in milliseconds and handed to notifyGroundTruth. onRelease
 * nulls the shared fields and the listener's back-reference, which turns the handler, the listener
 * and the lifecycle methods into no-ops.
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
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.Map;

public final class GroundTruthLocationDataService extends LocationGroundTruthDataService
{
    Context context;
    LocationManager locationManager;
    GroundTruthLocationListener locationListener;
    /**
     * Built without a Looper argument, so it belongs to the constructing thread's Looper. GPS
     * callbacks then arrive on that thread because registration happens inside handleMessage.
     */
    Handler handler;
    ErrorDataService errorReporter;
    // difference between system time and fix time, taken from the first fix after start
    long timeOffset;

    public GroundTruthLocationDataService(final Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE));
        locationListener = new GroundTruthLocationListener(this);
        handler = new Handler()
        {
            @Override
            public final void handleMessage(Message msg)
            {
                Context context = GroundTruthLocationDataService.this.context;
                LocationManager locationManager = GroundTruthLocationDataService.this.locationManager;
                GroundTruthLocationListener locationListener = GroundTruthLocationDataService.this.locationListener;
                ErrorDataService errorReporter = GroundTruthLocationDataService.this.errorReporter;
                // Each shared field is read once into a local, so a concurrent onRelease cannot
                // null one between the check and its use.
                if (context != null && locationManager != null && locationListener != null && errorReporter != null)
                {
                    // Without the fine-location grant, nothing is requested and a text message
                    // goes to errorReporter.
                    if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                            Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                    {
                        try
                        {
                            // Zero time and zero distance thresholds request every GPS fix as it
                            // is produced.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        }
                        catch(Exception e)
                        {
                            // A registration failure is logged under this tag and reported, and no
                            // ground-truth samples will arrive for this run.
                            ErrorLogger.log("DefaultLocationGroundTruthDataService", e);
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
        // Messages are posted only from onStart, so errorReporter is always set before
        // handleMessage can run.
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
            // Dropping every queued message means a start posted just before release never
            // registers the listener.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        GroundTruthLocationListener locationListener = this.locationListener;
        if (locationListener != null)
        {
            // Cutting the listener's back-reference makes any fix still arriving from
            // LocationManager a no-op.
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
            // The sentinel forces the first fix after this start to set a fresh offset.
            timeOffset = Long.MIN_VALUE;
            // Message 0 is the only message used; its what value is never read.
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
        // Unregistering happens directly on the caller's thread, whereas registering always goes
        // through the handler.
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        GroundTruthLocationListener locationListener = this.locationListener;
        ErrorDataService errorReporter = this.errorReporter;
        if (context != null && locationManager != null && locationListener != null && errorReporter != null)
        {
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
            {
                // Errors from removeUpdates are logged and sent to errorReporter, never
                // rethrown.
                try { locationManager.removeUpdates(locationListener); } catch (Exception e)
                {
                    ErrorLogger.log("DefaultLocationGroundTruthDataService", e);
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

    static final class GroundTruthLocationListener implements LocationListener
    {
        GroundTruthLocationDataService service;
        GroundTruthLocationListener(final GroundTruthLocationDataService service)
        {
            this.service = service;
        }
        @Override
        public final void onLocationChanged(final Location location)
        {
            final GroundTruthLocationDataService service = this.service;
            if (service != null && location != null)
            {
                long ts = TimeUtils.getTimeMillis();
                // Example: a first fix stamped 20,000 received when TimeUtils.getTimeMillis reads
                // 20,300 sets timeOffset to 300.
                if (service.timeOffset == Long.MIN_VALUE)
                {
                    service.timeOffset = ts - location.getTime();
                }

                final LocationFix sample = new LocationFix();
                
                sample.timestamp = location.getTime();
                // providerCode converts the provider name into LocationFix's provider code.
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
                    // Both values are elapsed-realtime nanoseconds; a gap of 1,200,000,000 ns
                    // divided by 1,000,000 gives 1,200 ms.
                    sample.sequence = location.getElapsedRealtimeNanos();
                    sample.elapsedNanos = (SystemClock.elapsedRealtimeNanos() - sample.sequence) / 1000000L;
                }
                else
                {
                    // With offset 300, a fix stamped 25,000 handled at 25,900 gives 25,900 -
                    // 25,300 = 600 ms; the first fix of a run always comes out as 0.
                    sample.elapsedNanos = ts - (sample.timestamp + service.timeOffset);
                }

                // notifyGroundTruth is the only place each finished sample goes.
                service.notifyGroundTruth(sample);
            }
        }

        /**
         * Provider and status callbacks carry no data this service uses.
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
