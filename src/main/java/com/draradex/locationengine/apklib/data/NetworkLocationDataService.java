/*
 * Feeds network-provider locations from Android's LocationManager into the engine's network
 * location service. onStart posts message 0 to a Handler, whose handleMessage checks the
 * coarse-location permission and registers a NetworkLocationListener for network updates. onStop
 * removes a pending message and unregisters the listener. Each update is converted by
 * LocationEngineUtil.fromLocation and, when that yields a sample, sent out through
 * broadcastLocationData. onRelease nulls the shared fields and the listener's back-reference,
 * after which the handler, the listener and the lifecycle methods do nothing.
 */
package com.draradex.locationengine.apklib.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.draradex.logging.ErrorLogger;
import com.draradex.locationengine.apklib.util.LocationEngineUtil;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.models.data.LocationFix;

import java.util.Map;

/**
 * Delivers location updates from the network provider.
 */
public final class NetworkLocationDataService extends com.draradex.locationengine.lib.data.NetworkLocationDataService
{
    Context context;
    LocationManager locationManager;
    /**
     * Points back to this service through its service field, which onRelease clears.
     */
    NetworkLocationListener locationListener;
    /**
     * Built without a Looper argument, so it runs on the constructing thread's Looper. Registering
     * from handleMessage makes network callbacks arrive on that thread.
     */
    Handler handler;
    ErrorDataService errorReporter;

    public NetworkLocationDataService(final Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE));
        locationListener = new NetworkLocationListener(this);
        handler = new Handler()
        {
            @Override
            public final void handleMessage(Message msg)
            {
                Context context = NetworkLocationDataService.this.context;
                LocationManager locationManager = NetworkLocationDataService.this.locationManager;
                NetworkLocationListener locationListener = NetworkLocationDataService.this.locationListener;
                ErrorDataService errorReporter = NetworkLocationDataService.this.errorReporter;
                // The fields are copied to locals and all checked, since onRelease may have
                // cleared them after the message was posted.
                if (context != null && errorReporter != null && locationManager != null && locationListener != null)
                {
                    // This service needs only ACCESS_COARSE_LOCATION, unlike the GPS and passive
                    // services, which check ACCESS_FINE_LOCATION.
                    if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(),
                            Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                    {
                        try
                        {
                            // Zero minimum time and distance ask for every update the network
                            // provider produces.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        }
                        catch(Exception e)
                        {
                            // On failure the error is logged and reported, and the service simply
                            // gets no updates.
                            ErrorLogger.log("DefaultNetworkLocationDataService", e);
                            errorReporter.reportError(e);
                        }
                    }
                    else
                    {
                        errorReporter.reportMessage("Permission not granted: " +
                                Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                }
            }
        };
        // Messages are posted only by onStart, so errorReporter is set before handleMessage can
        // see it.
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
            // Discarding queued messages prevents a start posted just before release from
            // registering the listener later.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        NetworkLocationListener locationListener = this.locationListener;
        if (locationListener != null)
        {
            // A null service makes the listener ignore any update still delivered after release.
            locationListener.service = null;
            this.locationListener = null;
        }
        this.locationManager = null;
    }
    
    /**
     * No time offset is kept here, because the age of a sample is left to
     * LocationEngineUtil.fromLocation.
     */
    @Override
    protected final void onStart(final Map params)
    {
        Handler handler = this.handler;
        if (handler != null)
        {
            // Registration is deferred to the handler's Looper thread. Message 0 is the only kind
            // sent, and its what value is not checked.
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
        // Unlike registration, removal runs immediately on the caller's thread.
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        NetworkLocationListener locationListener = this.locationListener;
        ErrorDataService errorReporter = this.errorReporter;
        if (context != null && locationManager != null && locationListener != null && errorReporter != null)
        {
            // Removal is tried only with the coarse permission granted; otherwise a message is
            // reported instead.
            if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(),
                    Process.myUid()) == PackageManager.PERMISSION_GRANTED)
            {
                // Removal errors are logged and reported through errorReporter, not thrown.
                try { locationManager.removeUpdates(locationListener); } catch (Exception e)
                {
                    ErrorLogger.log("DefaultNetworkLocationDataService", e);
                    errorReporter.reportError(e);
                }
            }
            else
            {
                errorReporter.reportMessage("Permission not granted: " +
                        Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
    }

    static final class NetworkLocationListener implements LocationListener
    {
        /**
         * Cleared by onRelease and checked on every callback.
         */
        NetworkLocationDataService service;
        NetworkLocationListener(final NetworkLocationDataService service)
        {
            this.service = service;
        }
        @Override
        public final void onLocationChanged(final Location location)
        {
            final NetworkLocationDataService service = this.service;
            if (service != null)
            {
                // fromLocation builds the LocationFix; a null result means there is nothing to
                // broadcast and the update is dropped.
                LocationFix sample = LocationEngineUtil.fromLocation(location);
                if (sample != null)
                {
                    // broadcastLocationData is inherited, and it is the only path a sample takes
                    // from here.
                    service.broadcastLocationData(sample);
                }
            }
        }

        /**
         * Provider enable, disable and status events are not used by this service.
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
