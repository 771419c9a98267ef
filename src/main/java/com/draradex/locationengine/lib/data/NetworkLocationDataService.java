/*
 * Runs a shared network-location source that fans each LocationFix out to two listener queues and
 * guards every started session with a timeout. start(Map) takes a reference on the DataService
 * instance, calls onStart and schedules timeoutRunnable on a delayed pool. broadcastLocationData
 * cancels that pending timeout, then notifies NetworkFixListener and then LocationUpdateListener
 * objects. If no fix cancels it first, the timeout empties the fix-listener queue through
 * addLocationListener and then tells the timeout listeners. stop(Map) suspends the pool, clears
 * the fix listeners and gives back the reference, and onReset nulls every field so later calls
 * return early.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.mockData.data.MockNetworkLocationDataService;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.logging.ErrorLogger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class NetworkLocationDataService extends MapProcessor {
    public static NetworkLocationDataService instance;

    /**
     * Returns the cached instance first, so a mock created earlier stays even if useMockData later
     * changes; with no instance and mock data off it returns null, which callers have to handle.
     */
    public static NetworkLocationDataService getInstance() {
        if (instance != null) {
            return instance;
        }

        if (MockSensorSettings.useMockData) {
            instance = new MockNetworkLocationDataService();
            return instance;
        }

        return null;
    }

    /**
     * Every method reads a queue field once into a local and checks it, so after onReset nulls the
     * field a call returns early instead of failing partway.
     */
    Queue locationListeners = new ConcurrentLinkedQueue();

    Queue lifecycleListeners = new ConcurrentLinkedQueue();

    Queue networkTimeoutListeners = new ConcurrentLinkedQueue();

    Queue locationUpdateListeners = new ConcurrentLinkedQueue();

    Runnable timeoutRunnable;

    DelayedDurableThreadPool timeoutThreadPool = ThreadPoolRegistry.instance
        .getDelayedPool("networkLocationUpdateTimeoutThreadPool");

    /**
     * Fetched once at construction; start(Map) and stop(Map) add and remove a reference under the
     * same tag, so the reference is held from each successful start until its stop.
     */
    DataService wakeLock;

    public NetworkLocationDataService() {
        super();

        // on timeout, drop every location listener and notify the timeout listeners
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Queue locationListeners = NetworkLocationDataService.this.locationListeners;
                Queue networkTimeoutListeners = NetworkLocationDataService.this.networkTimeoutListeners;

                if (locationListeners == null || networkTimeoutListeners == null) {
                    return;
                }

                // addLocationListener takes this same monitor again, which Java locks allow, and a
                // ConcurrentLinkedQueue iterator tolerates removal while walking, so each listener
                // is taken out without a ConcurrentModificationException; removing the last one
                // makes addLocationListener call stop.
                synchronized (locationListeners) {
                    for (NetworkFixListener locationListener : (Queue<NetworkFixListener>) locationListeners) {
                        NetworkLocationDataService.this.addLocationListener(locationListener);
                    }
                }

                synchronized (networkTimeoutListeners) {
                    for (NetworkTimeoutListener timeoutListener : (Queue<NetworkTimeoutListener>) networkTimeoutListeners) {
                        // Each callback has its own try, so a listener that throws is logged and
                        // the rest are still notified.
                        try {
                            timeoutListener.onNetworkTimeout();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log("NetworkLocationDataService", e);
                        }
                    }
                }
            }
        };

        wakeLock = DataService.getInstance();
    }

    public final void addNetworkTimeoutListener(NetworkTimeoutListener timeoutListener) {
        Queue networkTimeoutListeners = this.networkTimeoutListeners;

        if (networkTimeoutListeners != null) {
            synchronized (networkTimeoutListeners) {
                ListUtils.add(networkTimeoutListeners, timeoutListener);
            }
        }
    }

    public final void broadcastLocationData(LocationFix location) {
        DelayedDurableThreadPool timeoutThreadPool;
        Queue locationListeners;
        Queue locationUpdateListeners;

        new StringBuilder("broadcasting network location data=").append(location.latitude).append(",")
            .append(location.longitude);

        timeoutThreadPool = this.timeoutThreadPool;
        locationListeners = this.locationListeners;
        locationUpdateListeners = this.locationUpdateListeners;

        if (timeoutThreadPool != null && locationListeners != null && locationUpdateListeners != null) {
            // Any fix cancels the pending timeout, and nothing reschedules it before the next
            // start(Map), so the timeout only ends sessions that got no fix within the delay.
            timeoutThreadPool.cancelAll();

            synchronized (locationListeners) {
                for (NetworkFixListener locationListener : (Queue<NetworkFixListener>) locationListeners) {
                    try {
                        locationListener.onNetworkLocationData(location);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.log("NetworkLocationDataService", e);
                    }
                }
            }

            // Update listeners run after every fix listener, so within one broadcast the fix
            // callbacks always come first.
            synchronized (locationUpdateListeners) {
                for (LocationUpdateListener locationUpdateListener : (Queue<LocationUpdateListener>) locationUpdateListeners) {
                    try {
                        locationUpdateListener.onNetworkLocation(location);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.log("NetworkLocationDataService", e);
                    }
                }
            }
        }
    }

    @Override
    protected final void onReset() {
        // Queues are cleared before being nulled, so a method already holding an old queue in a
        // local sees it empty; onRelease runs last so subclasses free their own resources after
        // this state is gone.
        if (locationListeners != null) {
            locationListeners.clear();
            this.locationListeners = null;
        }

        if (lifecycleListeners != null) {
            lifecycleListeners.clear();
            this.lifecycleListeners = null;
        }

        if (networkTimeoutListeners != null) {
            networkTimeoutListeners.clear();
            this.networkTimeoutListeners = null;
        }

        if (locationUpdateListeners != null) {
            locationUpdateListeners.clear();
            this.locationUpdateListeners = null;
        }

        timeoutRunnable = null;

        if (timeoutThreadPool != null) {
            timeoutThreadPool.reset();
            this.timeoutThreadPool = null;
        }

        wakeLock = null;

        onRelease();
    }

    protected void onRelease() {

    }

    /**
     * Takes the listener out of the fix queue and calls stop when that leaves it empty; e.g. with
     * [A], passing A makes peek return null and stop runs, while with [A, B] the session keeps
     * running.
     */
    public final void addLocationListener(NetworkFixListener locationListener) {
        Queue locationListeners = this.locationListeners;

        if (locationListeners != null) {
            synchronized (locationListeners) {
                if (ListUtils.remove(locationListeners, locationListener) && locationListeners.peek() == null) {
                    stop();
                }
            }
        }
    }

    public final void removeNetworkTimeoutListener(NetworkTimeoutListener timeoutListener) {
        Queue networkTimeoutListeners = this.networkTimeoutListeners;

        if (networkTimeoutListeners != null) {
            synchronized (networkTimeoutListeners) {
                ListUtils.remove(networkTimeoutListeners, timeoutListener);
            }
        }
    }

    /**
     * Puts the listener into the fix queue and calls start only when it ends up at the head; e.g.
     * an empty queue plus L gives peek L and start runs, while if M is already at the head start
     * is skipped.
     */
    public final void removeLocationListener(NetworkFixListener locationListener) {
        Queue locationListeners = this.locationListeners;

        if (locationListeners != null) {
            synchronized (locationListeners) {
                if (ListUtils.add(locationListeners, locationListener) && locationListeners.peek() == locationListener) {
                    start();
                }
            }
        }
    }

    @Override
    public final void start(Map context) {
        DataService wakeLock = this.wakeLock;
        DelayedDurableThreadPool timeoutThreadPool = this.timeoutThreadPool;
        Runnable timeoutRunnable = this.timeoutRunnable;
        Queue lifecycleListeners = this.lifecycleListeners;

        // A null here means onReset has run or DataService.getInstance was null at construction;
        // then no reference is taken and no timeout is scheduled.
        if (wakeLock == null || timeoutThreadPool == null || timeoutRunnable == null || lifecycleListeners == null) {
            return;
        }

        wakeLock.addReference("NetworkLocationDataService");

        onStart(context);

        timeoutThreadPool.resume();
        timeoutThreadPool.executeAfter(timeoutRunnable, 60000);

        synchronized (lifecycleListeners) {
            // Lifecycle listeners get onNetworkLifecycleChange both here and in stop.
            for (NetworkLifecycleListener lifecycleListener : (Queue<NetworkLifecycleListener>) lifecycleListeners) {
                try {
                    lifecycleListener.onNetworkLifecycleChange();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("NetworkLocationDataService", e);
                }
            }
        }
    }

    @Override
    public final void stop(Map context) {
        DelayedDurableThreadPool timeoutThreadPool = this.timeoutThreadPool;
        Queue locationListeners = this.locationListeners;
        Queue lifecycleListeners = this.lifecycleListeners;
        DataService wakeLock = this.wakeLock;

        if (timeoutThreadPool == null || locationListeners == null || lifecycleListeners == null || wakeLock == null) {
            return;
        }

        onStop(context);

        // onStop runs before the pool is suspended and the fix queue is emptied; clearing the
        // queue directly rather than through addLocationListener keeps stop from being called
        // again from inside stop.
        timeoutThreadPool.suspend();
        locationListeners.clear();

        synchronized (lifecycleListeners) {
            for (NetworkLifecycleListener lifecycleListener : (Queue<NetworkLifecycleListener>) lifecycleListeners) {
                try {
                    lifecycleListener.onNetworkLifecycleChange();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log("NetworkLocationDataService", e);
                }
            }
        }
        
        wakeLock.removeReference("NetworkLocationDataService");
    }

    public interface NetworkFixListener {
        void onNetworkLocationData(LocationFix location);
    }

    public interface NetworkTimeoutListener {
        void onNetworkTimeout();
    }

    public interface LocationUpdateListener {
        void onNetworkLocation(LocationFix location);
    }

    public interface NetworkLifecycleListener {
        void onNetworkLifecycleChange();
    }
}
