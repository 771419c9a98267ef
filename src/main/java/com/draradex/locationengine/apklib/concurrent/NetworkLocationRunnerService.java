/*
 * Delivers delayed callbacks that fire either with a network-provider location or plainly when the
 * delay is up. One mutable PendingIntent on a private broadcast action serves both LocationManager
 * updates and AlarmManager wakeups. scheduleLocation queues a PendingRequest and clears earlier
 * updates and alarms. On Lollipop and later it asks for network updates when the delay exceeds 60
 * seconds and the provider is enabled; otherwise it sets an alarm. NetworkLocationReceiver reads
 * each broadcast's extras to tell a provider change, a location or an alarm apart, fires every
 * live request whose delay minus 25% has passed, and re-arms updates or the alarm for requests
 * still waiting. The queue itself is the lock for every iteration over it.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.util.LocationEngineUtil;
import com.draradex.locationengine.lib.concurrent.NetworkLocationCallback;
import com.draradex.locationengine.lib.concurrent.SchedulerBase;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.LocationFixUtils;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Schedules callbacks that are fired either by a network location update or by an alarm.
 */
public final class NetworkLocationRunnerService extends SchedulerBase {

    Context context;
    String action;
    NetworkLocationReceiver receiver;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    LocationManager locationManager;
    ErrorDataService errorReporter;
    /**
     * Requests in scheduling order. cancel only marks a request; marked ones are evicted later,
     * either by a second cancel or by the receiver.
     */
    Queue pendingRequests = new ConcurrentLinkedQueue();
    DataService lockManager;
    
    /**
     * The last location handed to a callback. A new fix at the same position, as judged by
     * LocationFixUtils.isDifferentPosition, is delivered as a plain run instead.
     */
    LocationFix lastLocation;
    
    public NetworkLocationRunnerService(Context context, String action) {
        this.context = context;
        this.action = action;
        
        // insure that there is a receiver ready to get the fired intents
        this.receiver = new NetworkLocationReceiver(this);

        // register the receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered before the PendingIntent exists, so no alarm or update
            // can fire without a listener.
            context.registerReceiver(this.receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.receiver, new IntentFilter(action));
        }

        // get the pending intent to fire with the alarm manager; mutable, as the location manager
        // adds its extras to it
        this.pendingIntent = PendingIntent.getBroadcast(context, action.hashCode(), new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Both location update requests and their removal depend on this; when it is null, both do
        // nothing.
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // get the alarm manager
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        this.errorReporter = ErrorDataService.getInstance();
        
        this.lockManager = DataService.getInstance();
    }
    
    @Override
    public void cancel(Object token) {
        // The token does not pick the request: the first live request in the queue is marked
        // canceled, whatever token is passed.
        Queue pendingRequests = this.pendingRequests;

        if (pendingRequests != null) {
            // mark the first pending request as canceled, evicting requests that were already canceled
            synchronized (pendingRequests) {
                for (Iterator iter=pendingRequests.iterator(); iter.hasNext(); ) {
                    PendingRequest request = (PendingRequest)iter.next();
                    
                    if (request.state == PendingRequest.STATE_CANCELED) {
                        // already canceled
                        iter.remove();                        
                    } else {
                        // mark as canceled
                        request.state = PendingRequest.STATE_CANCELED;

                        break;
                    }
                }
            }

            // Stops both network updates and any alarm on the token.
            this.removeLocationUpdates((PendingIntent)token);
        }
    }

    @Override
    public void reset() {
        this.action = null;
        
        if (this.receiver != null) {
            if (this.context != null) {
                // Clearing owner afterwards makes a broadcast already in flight find no owner and
                // return without touching the queue.
                this.context.unregisterReceiver(this.receiver);
            }
            
            this.receiver.owner = null;
            this.receiver = null;         
        }
        
        this.lastLocation = null;
        
        if (this.pendingIntent != null) {
            // Runs before context, locationManager and alarmManager are nulled, because
            // removeLocationUpdates does nothing once any of them is null.
            this.removeLocationUpdates(this.pendingIntent);
            this.pendingIntent = null;
        }
        
        if (this.pendingRequests != null) {
            this.pendingRequests.clear();
            this.pendingRequests = null;
        }

        this.lockManager = null;
        this.context = null;
        this.alarmManager = null;
        this.errorReporter = null;
        this.locationManager = null;
    }
    
    final void removeLocationUpdates(PendingIntent token) {
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        ErrorDataService errorReporter = this.errorReporter;
        AlarmManager alarmManager = this.alarmManager;

        if ((context != null) && (locationManager != null) && (errorReporter != null) && (alarmManager != null)) {
            // Without the permission, removeUpdates is skipped and only a message is reported, but
            // the alarm is still cancelled below.
            if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                try {
                    locationManager.removeUpdates(token);
                } catch (Exception e) {
                    // Exceptions from LocationManager are logged and reported, never rethrown to
                    // the scheduler's caller.
                    ErrorLogger.log("DefaultNetworkLocationRunnerService", e);
                    errorReporter.reportError(e);
                }
            } else {
                errorReporter.reportMessage("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // Updates and alarms share one PendingIntent, so both must be stopped for no stale
            // trigger to remain.
            alarmManager.cancel(token); // also cancel any pending alarm
        }
    }
    
    final boolean tryRequestUpdates(long delayTime) {
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        PendingIntent pendingIntent = this.pendingIntent;
        ErrorDataService errorReporter = this.errorReporter;

        if ((context != null) && (locationManager != null) && (pendingIntent != null) && (errorReporter != null)) {
            if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // check that provider is enabled
                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // A disabled provider returns false, so the caller falls back to an alarm.
                        return false;
                    } else {
                        // request updates
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, delayTime, 0, pendingIntent);

                        return true;
                    }
                } catch (Exception e) {
                    ErrorLogger.log("DefaultNetworkLocationRunnerService", e);
                    errorReporter.reportError(e);
                }
            } else {
                errorReporter.reportMessage("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }

        // Also reached without the permission, after reset, or when the request threw.
        return false;
    }
    
    @Override
    public Object scheduleLocation(NetworkLocationCallback callback, long delayTime) {
        Queue pendingRequests = this.pendingRequests;
        PendingIntent pendingIntent = this.pendingIntent;
        
        if ((pendingRequests != null) && (pendingIntent != null)) {
            // make the request pending
            PendingRequest pendingRequest = new PendingRequest();
            // Elapsed time in the receiver is measured on this same TimeUtils clock, while alarms
            // use elapsedRealtime.
            pendingRequest.enqueuedAt = TimeUtils.getTimeMillis();
            pendingRequest.callback = callback;
            pendingRequest.delayTime = delayTime;
            
            pendingRequests.add(pendingRequest);

            // remove any previous location request and alarm
            this.removeLocationUpdates(pendingIntent);
  
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int requestCount = 0;

                // Example: a 120000 ms delay with the network provider enabled asks for updates; a
                // 30000 ms delay, or a disabled provider, sets an alarm instead.
                if (delayTime > 60000) {
                    // add request, only works if provider enabled
                    if (this.tryRequestUpdates(delayTime)) {
                        requestCount++;
                    }
                }

                if (requestCount == 0) {
                    // set alarm
                    this.scheduleAlarm(delayTime);
                }
            } else {
                this.scheduleAlarm(delayTime);
            }

            // return token
            return pendingIntent;
        }

        return null;
    }
    
    final void scheduleAlarm(long delayTime) {
        AlarmManager alarmManager = this.alarmManager;
        PendingIntent pendingIntent = this.pendingIntent;

        if ((alarmManager != null) && (pendingIntent != null)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Example: on Lollipop and later, a 90000 ms delay sets a 15000 ms alarm. The
                // receiver then sees 15000 elapsed against a minimum of 67500 and re-arms for
                // 75000, again capped at 15000, repeating until 67500 ms have passed.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (delayTime <= 15000)) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTime, pendingIntent);
                } else { // is LOLLIPOP and we're trying to set greater than 15 seconds
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 1000, pendingIntent);
                }
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTime, pendingIntent);
            }
        }
    }

    /**
     * state is 0 for a live request and STATE_CANCELED once cancel has marked it.
     */
    final static class PendingRequest {
        /**
         * In TimeUtils milliseconds, compared against TimeUtils.getTimeMillis() in the receiver.
         */
        long enqueuedAt;
        NetworkLocationCallback callback;
        long delayTime;
        
        int state;
        final static int STATE_CANCELED = 1;
    }

    final static class NetworkLocationReceiver extends BroadcastReceiver {
        NetworkLocationRunnerService owner;
        
        NetworkLocationReceiver(NetworkLocationRunnerService owner) {
            this.owner = owner;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkLocationRunnerService owner = this.owner;
            DataService lockManager = (owner != null ? owner.lockManager : null);
            String action = (owner != null ? owner.action : null);
            Queue pendingRequests = (owner != null ? owner.pendingRequests : null);
            PendingIntent pendingIntent = (owner != null ? owner.pendingIntent : null);
         
            // A broadcast arriving after reset has cleared any of these is ignored.
            if ((owner != null) && (lockManager != null) && (action != null) && (pendingRequests != null) && (pendingIntent != null)) {
                // hold a reference while the requests are handled
                lockManager.addReference(action);

                try {
                    synchronized (pendingRequests) {
                        // Every live request is checked, so one broadcast can fire several due
                        // requests; canceled ones are evicted along the way.
                        for (Iterator iter=pendingRequests.iterator(); iter.hasNext(); ) {
                            PendingRequest request = (PendingRequest)iter.next();
                            
                            if (request.state == PendingRequest.STATE_CANCELED) {
                                iter.remove();
                            } else {
                                // get the time of the request
                                long elapsedTime = TimeUtils.getTimeMillis() - request.enqueuedAt;
                                // allow 25% slack on the delay
                                long minDelayTime = (long)(request.delayTime - request.delayTime * .25);
                                
                                // A provider on/off broadcast carries KEY_PROVIDER_ENABLED and a
                                // location carries KEY_LOCATION_CHANGED; an intent with neither
                                // extra is treated as the alarm.
                                if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
                                    // provider enabled/disabled event
                                    
                                    boolean enabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false);

                                    // Once due, the request fires without a location, whether the
                                    // provider was switched on or off.
                                    if (elapsedTime >= minDelayTime) {
                                        // the scheduled time has elapsed, fire callback
                                        
                                        // remove request
                                        iter.remove();
                                        
                                        // remove location updates
                                        owner.removeLocationUpdates(pendingIntent);
                                        
                                        // An enable event before the due time matches neither
                                        // branch, so the request waits on the existing update
                                        // request.
                                        request.callback.run();
                                    } else if (!enabled) {
                                        // provider was disabled, fall back to the alarm; the
                                        // request stays queued for it
                                        
                                        // remove location updates
                                        owner.removeLocationUpdates(pendingIntent);

                                        // setup alarm
                                        owner.scheduleAlarm(request.delayTime - elapsedTime); // keep alarm set
                                    }
                                } else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                                    if (elapsedTime >= minDelayTime) {
                                        // remove request
                                        iter.remove();

                                        // remove location updates
                                        owner.removeLocationUpdates(pendingIntent);
                                        
                                        // fromLocation may yield null, in which case the callback
                                        // is run without a location.
                                        LocationFix nextLocation = LocationEngineUtil.fromLocation(intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));

                                        if (nextLocation != null) {
                                            // The first delivered fix always passes; after that, a
                                            // fix at the same position as the last one is
                                            // suppressed.
                                            if ((owner.lastLocation == null) || LocationFixUtils.isDifferentPosition(nextLocation, owner.lastLocation)) {
                                                // remember the delivered location
                                                owner.lastLocation = nextLocation;
                                                
                                                request.callback.onLocation(nextLocation);
                                            } else {
                                                // suppress the location
                                                request.callback.run();
                                            }
                                        } else { 
                                            request.callback.run();
                                        }
                                    } else {
                                        // haven't waited the minimum amount       
                                        long remainingTime = request.delayTime - elapsedTime;
                                        int requestCount = 0;

                                        // Example: delay 300000 and a fix at 100000 ms leaves
                                        // 200000, so updates are requested again with a 200000 ms
                                        // minimum interval; with only 40000 remaining, an alarm is
                                        // set.
                                        if (remainingTime > 60000) {
                                            // add request, only works if provider enabled
                                            if (owner.tryRequestUpdates(remainingTime)) {
                                                requestCount++;
                                            }
                                        }

                                        // Removal comes before scheduling because
                                        // removeLocationUpdates also cancels the alarm; done the
                                        // other way round, it would cancel the alarm just set.
                                        if (requestCount == 0) {
                                            // remove location updates
                                            owner.removeLocationUpdates(pendingIntent);

                                            // set alarm for remaining time
                                            owner.scheduleAlarm(remainingTime);
                                        }
                                    }
                                } else { // alarm was set and fired => time elapsed
                                    // Any due request fires here, not only the one the alarm was
                                    // set for.
                                    if (elapsedTime >= minDelayTime) {
                                        // remove request
                                        iter.remove();

                                        // remove location updates
                                        owner.removeLocationUpdates(pendingIntent);

                                        request.callback.run();
                                    } else {
                                        // setup alarm
                                        owner.scheduleAlarm(request.delayTime - elapsedTime); // keep alarm set
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Released in finally, so a throwing callback still balances the reference
                    // taken above.
                    lockManager.removeReference(action);
                }
            }
        }
    }
}
