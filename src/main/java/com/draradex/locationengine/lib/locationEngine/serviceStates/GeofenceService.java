/*
 * Runs a geofence monitoring loop. Each cycle picks the network or GPS source, collects fixes
 * until one passes accuracy and age limits or a retry timer ends the attempt, then hands the
 * accepted fix to the geofence store and reports ingress, egress, nearest-breach and motion-state
 * events to registered listeners. Control passes from onStart through post(0, null) to onMessage
 * and startLocationUpdates, then through the provider callbacks into setCurrentLocation and
 * processGeofences. processGeofences either re-posts at once to confirm a network-only exit or
 * calls scheduleNextUpdate, which runs timeoutTask after a delay. timeoutTask restarts the cycle
 * directly after failures or a Wi-Fi change; otherwise it waits on the significant-motion service.
 * Network, cluster and driving hints, shifted by rotateHints, shorten delays, loosen filters and
 * steer the choice of GPS between cycles.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.locationEngine.support.EngineState;
import com.draradex.locationengine.lib.models.data.BufferedLocation;
import com.draradex.locationengine.lib.models.data.ExtraData;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceId;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.models.data.MapTileData;
import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.util.LocationFixUtils;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.TileMath;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One object is registered as listener with every provider it uses, and callbacks arrive from
 * those services and from the two delayed pools. Most handlers copy fields into locals and return
 * early when one is null, which is why calls arriving after onReset do nothing.
 */
public final class GeofenceService extends ManagedService implements LocationDataService.LocationFixListener, LocationDataService.TimeoutListener, NetworkLocationDataService.NetworkFixListener,
        NetworkLocationDataService.NetworkTimeoutListener, PassiveLocationService.LocationDataListener, SignificantMotionDataService.SignificantMotionListener,
        SignificantMotionDataService.SignificantMotionTimeoutListener, WifiScanDataService.WifiScanListener {
    public static GeofenceService instance;

    EngineState platform = EngineState.shared;

    /**
     * Maps a GeofenceId to a one-element int array counting unconfirmed network-only exit reports.
     * The array is changed in place, so the map value is not replaced while counting. An entry is
     * removed once the exit is reported, when the fence is neither entered nor exited, or by
     * flushEgressCandidates.
     */
    Map egressConfidences = new ConcurrentHashMap();
    /**
     * Two slots of recent fix groups, oldest first, filled by updateCluster and read as a pair by
     * updateDrivingState. The array is created in onStart, so it is null before the first start.
     */
    MapTileData[] clusters;
    /**
     * Holds objects built from the cluster pair when updateDrivingState last raised the cluster
     * hint; if the live pair still matches them, updateDrivingState skips its work.
     */
    MapTileData[] previousClusters;

    /**
     * Consecutive cycles that ended without an accepted fix. setCurrentLocation and onStart zero
     * it. Any positive value makes scheduleNextUpdate use the decay-based delay and makes
     * timeoutTask start the next attempt without waiting for motion.
     */
    int timeoutCount;
    /**
     * Network timeouts since the last accepted network fix; when no hint is set, its parity
     * decides whether onNetworkTimeout falls back to GPS.
     */
    int networkRetries;

    /**
     * Pause between cycles when nothing failed and no cluster hint is set. updateDrivingState also
     * uses it as the time span of its reach estimate.
     */
    long defaultTimeoutMs;
    long clusterTimeoutMs;

    /**
     * Set to 1 by onWifiScanResult when the surroundings look changed, so timeoutTask restarts the
     * cycle at once; scheduleNextUpdate sets it back to 0.
     */
    AtomicInteger pendingFlag = new AtomicInteger(0);

    GeofenceDataService geofenceStore;
    LocationDataService locationProvider;

    /**
     * Best fix of the current GPS or network attempt. startLocationUpdates seeds it with a
     * placeholder whose speed and elapsedNanos are at their maximum, and sets the other one to
     * null, so a null value means that source is not being tried.
     */
    LocationFix gpsLocation;
    LocationFix networkLocation;
    /**
     * Last accepted fix and the one before it, shifted by setCurrentLocation; updateCluster
     * compares their providers, and the fix handlers compare new fixes against currentLocation.
     */
    LocationFix currentLocation;
    LocationFix previousLocation;

    /**
     * gpsState and networkState count rejected fixes and retry firings in the current attempt; the
     * value 3 means the attempt is over and the kept best fix is judged.
     */
    int gpsState;
    int networkState;
    /**
     * Set to 1 by onNetworkTimeout to push the next startLocationUpdates onto GPS; cleared when
     * GPS is chosen and by rotateHints.
     */
    int networkTimeout;
    /**
     * 0 while the attempt uses the network provider, 1 for GPS; retryTask and stopLocationUpdates
     * branch on it.
     */
    int locationSource;

    NetworkLocationDataService networkService;

    PassiveLocationService passiveLocationService;

    /**
     * Access points from the previous Wi-Fi scan; onWifiScanResult compares a new scan against
     * them and then stores the new scan in their place.
     */
    Queue<ExtraData> locationQueue = new ConcurrentLinkedQueue();

    public Queue<EgressListener> egressListeners = new ConcurrentLinkedQueue();
    public Queue<IngressListener> ingressListeners = new ConcurrentLinkedQueue();
    Queue pendingUpdates = new ConcurrentLinkedQueue();

    public Queue<BestLocationListener> bestLocationListeners = new ConcurrentLinkedQueue();
    public Queue<StateListener> stateListeners = new ConcurrentLinkedQueue();

    /**
     * The shown code sets each hint only to 0 or 1. networkHint marks a pending confirmation of a
     * network-only exit, clusterHint marks movement near a geofence that calls for a shorter
     * delay, and drivingHint marks that the last two clusters imply driving speed. rotateHints
     * moves them into the previous* fields.
     */
    int networkHint;
    int previousNetworkHint;
    int clusterHint;
    int previousClusterHint;
    int drivingHint;
    int previousDrivingHint;

    /**
     * timeoutTask runs on the geofencer pool after scheduleNextUpdate's delay to begin the next
     * cycle; retryTask runs on the timeout pool to end a location attempt with whatever fix it has
     * kept.
     */
    Runnable timeoutTask;
    Runnable retryTask;
    DelayedDurableThreadPool geofencerExecutor = ThreadPoolRegistry.instance.getDelayedPool("geofencerUpdateThreadPool");
    DelayedDurableThreadPool timeoutExecutor;

    SignificantMotionDataService motionService;
    DataService wakeLock;
    WifiScanDataService wifiManager;

    public GeofenceService() {
        super("LocationEngineGeofenceService");

        timeoutTask = new Runnable() {
            @Override
            public final void run() {
                // Fields are read into locals and checked, so a task still queued after onReset
                // returns without acting.
                DataService wakeLock =GeofenceService.this.wakeLock;
                EngineState platform = GeofenceService.this.platform;
                PassiveLocationService passiveLocationService = GeofenceService.this.passiveLocationService;
                AtomicInteger pendingFlag = GeofenceService.this.pendingFlag;
                SignificantMotionDataService motionService = GeofenceService.this.motionService;

                if ((wakeLock == null) || (platform == null) || (passiveLocationService == null) ||
                        (pendingFlag == null) || (motionService == null)) {
                    return;
                }

                // Takes back the wake-lock reference that scheduleNextUpdate released. Passive
                // fixes dropped there are also registered again, before the next cycle is chosen.
                wakeLock.addReference("LocationEngineGeofenceService");

                if (platform.getPassiveLocationUpdates()) {
                    passiveLocationService.addListener(GeofenceService.this);
                }

                // A Wi-Fi change since the last schedule counts as motion. Listeners hear true and
                // the cycle starts immediately, and the Wi-Fi listener registration below is
                // skipped.
                if (pendingFlag.get() == 1) {
                    notifyStateListeners(true);

                    post(0, null);
                    return;
                }

                registerWifiListener();

                // After failed attempts, the next attempt is made directly. Otherwise the service
                // waits for significant motion, switching the motion service from its motion listener to
                // its timeout listener.
                if (timeoutCount > 0) {
                    post( 0, null);
                } else {
                    motionService.removeMotionListener(GeofenceService.this);
                    motionService.addTimeoutListener(GeofenceService.this);
                }
            }
        };

        timeoutExecutor = ThreadPoolRegistry.instance.getDelayedPool("positionUpdateTimeoutThreadPool");

        retryTask = new Runnable() {
            @Override
            public final void run() {
                // Setting the state to 3 and passing null makes the handler skip the new-fix
                // checks and judge the best fix already kept. An attempt therefore ends even when
                // the provider keeps sending unusable fixes.
                stopLocationUpdates();

                if (locationSource == 0) {
                    networkState = 3;

                    onNetworkLocationData(null);
                } else if (locationSource == 1) {
                    gpsState = 3;

                    onLocationUpdate(null);
                }
            }
        };

        // Provider singletons are fetched once here; onReset nulls them and the shown code does
        // not fetch them again.
        geofenceStore = GeofenceDataService.getInstance();

        locationProvider = LocationDataService.getInstance();
        networkService = NetworkLocationDataService.getInstance();
        passiveLocationService = PassiveLocationService.getInstance();

        motionService = SignificantMotionDataService.getInstance();
        wakeLock = DataService.getInstance();
        wifiManager = WifiScanDataService.getInstance();
    }

    /**
     * Iterates while holding the queue's own lock. An exception from one listener is printed and
     * logged, and delivery continues with the next listener.
     */
    private void notifyEgressListeners(BufferedLocation bufferedLocation) {
        Queue<EgressListener> queue = this.egressListeners;

        if (queue != null) {
            synchronized (queue) {
                for (EgressListener listener : queue) {
                    try {
                        listener.onEgress(bufferedLocation);
                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorLogger.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    /**
     * Delivers ingress batches under the same locking and error rules as notifyEgressListeners.
     */
    private void notifyIngressListeners(BufferedLocation bufferedLocation) {
        Queue<IngressListener> queue = this.ingressListeners;

        if (queue != null) {
            synchronized (queue) {
                for (IngressListener listener : queue) {
                    try {
                        listener.onIngress(bufferedLocation);
                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorLogger.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    /**
     * breach is null when the store returned no affected geofences for the fix.
     */
    private void notifyBestLocationListeners(GeofenceBreach breach) {
        Queue<BestLocationListener> queue = this.bestLocationListeners;

        if (queue != null) {
            synchronized (queue) {
                for (BestLocationListener listener : queue) {
                    try {
                        listener.onBestLocation(breach);
                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorLogger.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    /**
     * Also called from timeoutTask, so motion listeners may hear true from the geofencer pool
     * thread as well as from motion callbacks.
     */
    protected final void notifyStateListeners(boolean motionState) {
        Queue<StateListener> queue = this.stateListeners;

        if (queue != null) {
            synchronized (queue) {
                for (StateListener listener : queue) {
                    try {
                        listener.onStateChange(motionState);
                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorLogger.logException("LocationEngineGeofenceService", e);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when positionError lies beyond radius + hitDz (clearly outside), 1 when it is
     * within radius - hitDz (clearly inside), and 2 for the band between. For radius 100 and hitDz
     * 20.8, 130 gives 0, 70 gives 1, and 100 or exactly 120.8 give 2.
     */
    private static int classifyDistance(double positionError, double radius, double hitDz) {
        if (positionError > radius + hitDz) {
            return 0;
        }

        if (positionError <= radius - hitDz) {
            return 1;
        }

        return 2;
    }

    /**
     * Adds the current fix to the newest of at most two clusters, or opens a new one. Each cluster
     * keeps its entries, a bounding box and statistics of the steps between entries. Does nothing
     * until onStart has created the arrays and a fix is current.
     */
    private void updateCluster() {
        LocationFix currentPosition = currentLocation;
        MapTileData[] clusterArray = clusters;
        MapTileData[] previousClusterArray = previousClusters;
        MapTileData clusterData;

        if ((currentPosition == null) || (clusterArray == null) || (previousClusterArray == null)) {
            return;
        }

        LocationFix previousPosition = previousLocation;
        // Slots fill from index 0, so the count of non-null slots also locates the newest cluster
        // at index count - 1.
        int numClusters = 0;

        for (int i = 0; i < clusterArray.length; i++) {
            MapTileData data = clusterArray[i];

            if (data != null) {
                numClusters++;
            }
        }

        clusterData = null;

        if (numClusters > 0) {
            clusterData = clusterArray[(numClusters - 1)];
        }

        boolean posProviderChanged = false;

        // True when the last two accepted fixes came from different providers, one GPS and one
        // network.
        if ((previousPosition != null) && (((currentPosition.isGps()) && (previousPosition.isNetwork())) || ((currentPosition.isNetwork()) && (previousPosition.isGps())))) {
            posProviderChanged = true;
        }

        // A new cluster opens when none exists, or when the provider is unchanged and the newest
        // cluster has content; after a provider switch the fix joins the newest cluster instead.
        // With two clusters the newer moves to slot 0 and the new one takes slot 1, so the pair
        // stays oldest first.
        if ((clusterData == null) || ((!posProviderChanged) && (clusterData.size() > 0))) {
            clusterData = new MapTileData();
            clusterData.timestamp = currentPosition.timestamp;

            if (numClusters > 1) {
                for (int i = 0; i < numClusters - 1; i++) {
                    clusterArray[i] = clusterArray[(i + 1)];
                }

                numClusters = 1;
            }
            clusterArray[numClusters] = clusterData;
        } else {
            StringBuilder stringBuilder = new StringBuilder().append("clusterDataSize=").append(clusterData.size());
        }

        LocationFix position = currentPosition;
        MapTileData data = clusterData;

        // Bounding box is created lazily and grown by each added fix.
        if (data.tile == null) {
            data.tile = new BoundingBox();
        }

        data.tile.includePoint(Double.valueOf(position.latitude), Double.valueOf(position.longitude));

        int n = data.entries.size();
        double distance;

        // Once the cluster holds two or more entries, the haversine step from its last entry to
        // this fix updates maxValue and minValue and is added to value, the running sum of steps.
        if (n > 1) {
            LocationFix p0 = (LocationFix) data.entries.get(n - 1);
            distance = TileMath.haversineDistance(p0.latitude, p0.longitude, position.latitude, position.longitude);

            if (distance > data.maxValue) {
                data.maxValue = distance;
            }

            if (distance < data.minValue) {
                data.minValue = distance;
            }

            data.value += distance;
        }
        data.entries.add(position);
    }

    /**
     * Estimates speed from the two clusters, sets drivingHint, and sets clusterHint for breached
     * geofences near the newer cluster. The hint is raised when the movement leads out of a fence
     * the store contains, or into one it does not, and the result is not yet settled.
     */
    private void updateDrivingState() {
        MapTileData[] clusterArray = clusters;
        MapTileData[] previousClusterArray = previousClusters;
        GeofenceDataService geofenceStore = this.geofenceStore;

        if ((clusterArray == null) || (previousClusterArray == null) || (geofenceStore == null)) {
            return;
        }

        MapTileData cluster0 = clusterArray[0];
        MapTileData cluster1 = clusterArray[1];

        if ((cluster0 == null) || (cluster1 == null)) {
            return;
        }

        MapTileData previousCluster0 = previousClusterArray[0];
        MapTileData previousCluster1 = previousClusterArray[1];

        // Skips when both clusters still match the pair saved at the last hint, by timestamp and
        // getX/getY, so the same pair does not raise the hint twice.
        if ((previousCluster0 != null) && (previousCluster0.timestamp == cluster0.timestamp) && (previousCluster0.getX() == cluster0.getX()) && (previousCluster0.getY() == cluster0.getY()) && (previousCluster1 != null) && (previousCluster1.timestamp == cluster1.timestamp) && (previousCluster1.getX() == cluster1.getX()) && (previousCluster1.getY() == cluster1.getY())) {
            return;
        }

        long timestamp0 = cluster0.timestamp;
        long timestamp1 = cluster1.timestamp;
        double p0_lat = cluster0.getX();
        double p0_lng = cluster0.getY();
        double p1_lat = cluster1.getX();
        double p1_lng = cluster1.getY();
        double d = TileMath.haversineDistance(p0_lat, p0_lng, p1_lat, p1_lng);

        StringBuilder stringBuilder = new StringBuilder().append("p0=").append(p0_lat).append(",").append(p0_lng);
        stringBuilder = new StringBuilder().append("p1=").append(p1_lat).append(",").append(p1_lng);

        // A zero distance, or NaN, leaves drivingHint and clusterHint as they are.
        if (!(d > 0.0D)) {
            return;
        }

        // Timestamps are treated as milliseconds. For example, 500 m over 30000 ms gives 0.0167,
        // times 1000 gives 16.7 m/s, and times 2.2369 gives about 37 mph, which counts as driving.
        double dt = timestamp1 - timestamp0;
        float speedMeterPerSecond = (float) (d / dt);
        double speedMilesPerHour = speedMeterPerSecond * 1000.0F * 2.23693629D;
        boolean driving = speedMilesPerHour >= 10.0D;

        stringBuilder = new StringBuilder().append("speed=").append(speedMilesPerHour).append(",driving=").append(driving);

        // range is the distance covered in one default interval at an assumed speed. Driving uses
        // 77.67 mph (about 34.72 m/s), otherwise 3.1 mph (about 1.386 m/s). With defaultTimeoutMs
        // 15000 that is about 520.8 m or 20.8 m, and it becomes the width of the uncertain band in
        // classifyDistance.
        double miles = driving ? 77.67D : 3.1D;
        double meters = miles * 0.44704D;
        double range = (double) defaultTimeoutMs * meters / 1000.0D;

        drivingHint = (driving ? 1 : 0);

        Queue geofences = geofenceStore.breachedGeofences;

        for (Iterator iterator = geofences.iterator(); iterator.hasNext(); ) {
            Geofence geofence = (Geofence) iterator.next();

            double gf_lat = geofence.latitude;
            double gf_lng = geofence.longitude;
            int gf_radius = geofence.radius;
            // One fifth of the radius is the least change in distance to the centre that counts as
            // real movement: 20 m for a 100 m fence.
            double gf_positionError = gf_radius * 0.2D;
            double gf_p0_dt = TileMath.haversineDistance(gf_lat, gf_lng, p0_lat, p0_lng);
            double gf_p1_dt = TileMath.haversineDistance(gf_lat, gf_lng, p1_lat, p1_lng);

            // Only fences whose centre lies within 536.44 m of the newer cluster are considered.
            if (!(gf_p1_dt <= 536.44D)) {
                continue;
            }

            // For a fence the store contains, moving away from its centre by at least a fifth of
            // the radius raises the hint, unless the newer cluster is still clearly inside.
            if (geofenceStore.containsGeofence(geofence)) {
                if (gf_p1_dt - gf_p0_dt >= gf_positionError) {
                    int hitStatus = classifyDistance(gf_p1_dt, gf_radius, range);

                    if (hitStatus != 1) {
                        // Saves new MapTileData objects built from the live clusters, which
                        // updateCluster keeps changing and shifting in place, for the match check
                        // at the top.
                        previousClusterArray[0] = new MapTileData(cluster0);
                        previousClusterArray[1] = new MapTileData(cluster1);

                        clusterHint = 1;
                    }
                }

            } else {
                // For other fences the mirror rule applies: approaching by at least a fifth of the
                // radius raises the hint unless the newer cluster is clearly outside.
                if (!(gf_p0_dt - gf_p1_dt >= gf_positionError)) {
                    continue;
                }

                int hitStatus = classifyDistance(gf_p1_dt, gf_radius, range);

                if (hitStatus != 0) {
                    previousClusterArray[0] = new MapTileData(cluster0);
                    previousClusterArray[1] = new MapTileData(cluster1);

                    clusterHint = 1;
                }
            }
        }
    }

    /**
     * Evaluates the current fix against the store and reports the results. The method ends in one
     * of two ways: it either posts an immediate new attempt to confirm network-only exits, or it
     * finishes the cycle through scheduleNextUpdate.
     */
    private void processGeofences() {
        GeofenceDataService geofenceStore = this.geofenceStore;
        LocationFix currentPosition = currentLocation;
        Map geofenceEgressConfidences = egressConfidences;

        if ((geofenceStore == null) || (currentPosition == null) || (geofenceEgressConfidences == null)) {
            return;
        }

        boolean fromNetwork = currentPosition.isNetwork();

        double distance_effective;
        // A network fix evaluated while the previous network or cluster hint was set passes 0.67
        // to the store as its egress value instead of 2.32; the ingress value 0.25 appears only in
        // the log text.
        if ((fromNetwork) && ((previousNetworkHint == 1) || (previousClusterHint == 1))) {
            distance_effective = 0.67D;
        } else {
            distance_effective = 2.32D;
        }
        StringBuilder stringBuilder = new StringBuilder().append("networkHint_0=").append(previousNetworkHint).append(",clusterHint_0=").append(previousClusterHint).append(",d_ingress=").append(0.25D).append(",d_egress=").append(distance_effective);

        // updateCluster runs after the store update, so every evaluated fix also enters the
        // clusters.
        Queue geofences = geofenceStore.updateLocation(currentPosition, distance_effective);
        updateCluster();

        if (geofences.peek() != null) {
            LinkedList egressMatches = null;
            LinkedList ingressMatches = null;
            int activeGeofences = 0;

            GeofenceBreach nearestBreach = null;
            // Starting from Long.MAX_VALUE lets the first finite breach distance win the
            // nearest-breach search.
            double nearestDistance = Long.MAX_VALUE;

            Iterator iterator = geofences.iterator();
            while (iterator.hasNext()) {
                Geofence geofence = (Geofence) iterator.next();

                GeofenceId geofenceId = geofence.getKey();
                GeofenceBreach breach = geofence.breach;

                if (geofence.entered) {
                    if (ingressMatches == null) {
                        ingressMatches = new LinkedList();
                    }
                    ingressMatches.add(breach);
                } else if (geofence.exited) {
                    // An exit is reported at once when the fix is GPS, or when a cluster hint was
                    // set before this fix.
                    if ((!fromNetwork) || (previousClusterHint != 0)) {
                        stringBuilder = new StringBuilder().append("network=").append(fromNetwork).append(",clusterHint_0=").append(previousClusterHint);

                        if (egressMatches == null) {
                            egressMatches = new LinkedList();
                        }
                        egressMatches.add(breach);
                        geofenceEgressConfidences.remove(geofenceId);
                    } else {
                        // A network-only exit needs two reports in a row. The first raises the
                        // counter from 0 to 1, puts the fence back among the store's active ones
                        // and counts it. The second finds 1 + 1 not below 2 and reports the exit.
                        // Removal on report means a later exit starts again at 0.
                        int[] confidence = (int[]) geofenceEgressConfidences.get(geofenceId);

                        if (confidence == null) {
                            confidence = new int[] {
                                    0
                            };
                            geofenceEgressConfidences.put(geofenceId, confidence);
                        }
                        int egressConfidence = confidence[0];
                        int maxEgressConfidence = 2;
                        stringBuilder = new StringBuilder().append("egressConfidence=").append(egressConfidence);
                        if (egressConfidence + 1 < maxEgressConfidence) {
                            confidence[0] = (egressConfidence + 1);
                            geofenceStore.addActive(geofence);
                            activeGeofences++;
                        } else {
                            if (egressMatches == null) {
                                egressMatches = new LinkedList();
                            }
                            egressMatches.add(breach);
                            geofenceEgressConfidences.remove(geofenceId);
                        }
                    }
                } else {
                    // A fence that is neither entered nor exited loses any pending counter, so an
                    // unconfirmed exit is forgotten.
                    geofenceEgressConfidences.remove(geofenceId);
                }

                double distance = breach.distance;

                if (distance < nearestDistance) {
                    nearestBreach = breach;
                    nearestDistance = distance;
                }
            }

            // Each batch carries the current fix, a name of "ingress" or "egress", and its
            // breaches; a batch is sent only when it has at least one breach.
            if ((ingressMatches != null) && (ingressMatches.peek() != null)) {
                BufferedLocation bufferedLocation = new BufferedLocation(currentPosition);
                bufferedLocation.name = "ingress";
                bufferedLocation.queue = ingressMatches;

                notifyIngressListeners(bufferedLocation);
            }

            if ((egressMatches != null) && (egressMatches.peek() != null)) {
                BufferedLocation bufferedLocation = new BufferedLocation(currentPosition);
                bufferedLocation.name = "egress";
                bufferedLocation.queue = egressMatches;

                notifyEgressListeners(bufferedLocation);
            }

            // Setting networkHint to 1 and posting message 0 starts a new attempt at once to
            // confirm the pending exits. A hint of 1 also relaxes the network age limit and ends
            // network attempts after one rejected fix.
            if (activeGeofences > 0) {
                networkHint = 1;

                post(0, null);
            } else {
                updateDrivingState();
                notifyBestLocationListeners(nearestBreach);
                scheduleNextUpdate();
            }
        } else {
            // No affected geofences: best-location listeners receive null and the next cycle is
            // scheduled without updating the driving state.
            notifyBestLocationListeners(null);
            scheduleNextUpdate();
        }
    }

    /**
     * Releases all state: fields are nulled, queues and maps are cleared, and both pools are
     * reset. Later callbacks then stop at their null checks, and the shown code does not recreate
     * these fields.
     */
    @Override
    protected final void onReset() {
        pendingFlag = null;
        geofenceStore = null;
        locationProvider = null;
        platform = null;

        Map confidences = egressConfidences;
        if (confidences != null) {
            confidences.clear();
            egressConfidences = null;
        }
        MapTileData[] clusterArray = clusters;
        if (clusterArray != null) {
            if (clusterArray[0] != null) {
                clusterArray[0] = null;
            }
            if (clusterArray[1] != null) {
                clusterArray[1] = null;
            }
            clusters = null;
        }
        MapTileData[] previousClusterArray = previousClusters;
        if (previousClusterArray != null) {
            if (previousClusterArray[0] != null) {
                previousClusterArray[0] = null;
            }
            if (previousClusterArray[1] != null) {
                previousClusterArray[1] = null;
            }
            previousClusters = null;
        }
        gpsLocation = null;
        networkLocation = null;
        currentLocation = null;
        previousLocation = null;

        networkService = null;
        passiveLocationService = null;

        Queue locations = locationQueue;
        if (locations != null) {
            locations.clear();
            locationQueue = null;
        }
        Queue egress = egressListeners;
        if (egress != null) {
            egress.clear();
            egressListeners = null;
        }
        Queue ingress = ingressListeners;
        if (ingress != null) {
            ingress.clear();
            ingressListeners = null;
        }
        Queue updates = pendingUpdates;
        if (updates != null) {
            updates.clear();
            pendingUpdates = null;
        }
        Queue bestLocation = bestLocationListeners;
        if (bestLocation != null) {
            bestLocation.clear();
            bestLocationListeners = null;
        }
        Queue states = stateListeners;
        if (states != null) {
            states.clear();
            stateListeners = null;
        }
        timeoutTask = null;
        retryTask = null;
        DelayedDurableThreadPool geofencer = geofencerExecutor;
        if (geofencer != null) {
            geofencer.reset();
            geofencerExecutor = null;
        }
        DelayedDurableThreadPool timeouts = timeoutExecutor;
        if (timeouts != null) {
            timeouts.reset();
            timeoutExecutor = null;
        }
        motionService = null;
        wakeLock = null;
        wifiManager = null;
    }

    @Override
    public final void onLocationUpdate(LocationFix positionData) {
        StringBuilder stringBuilder = new StringBuilder().append("onLocationData:").append(this.gpsState);
        LocationFix bestData = gpsLocation;
        DelayedDurableThreadPool timeoutExecutor = this.timeoutExecutor;
        Runnable retryTask = this.retryTask;

        if ((bestData == null) || (timeoutExecutor == null) || (retryTask == null)) {
            return;
        }

        if (positionData != null) {
            LocationFix currentData = currentLocation;
            long currentTime = currentData != null ? currentData.timestamp : 0L;
            long elapsedTime = positionData.timestamp - currentTime;

            // A fix not newer than the accepted one counts as a miss. replace re-arms retryTask on
            // the timeout pool, and gpsState moves one step toward 3.
            if (elapsedTime <= 0L) {
                timeoutExecutor.replace(retryTask);

                gpsState += 1;
            } else {
                boolean discard = false;
                double ACCURACY_THRESHOLD = 150.0D;
                long MAX_NETWORK_DATA_AGE = 5000L;

                // While a network or cluster hint is set, a fix at the same position as the
                // accepted one is treated as stale.
                if ((currentData != null) && ((networkHint != 0) || (clusterHint != 0))) {
                    if (!LocationFixUtils.isDifferentPosition(positionData, currentData)) {
                        discard = true;

                        stringBuilder = new StringBuilder().append("filtered outdated gps location:").append("networkHint=").append(networkHint).append(",clusterHint=").append(clusterHint);

                        timeoutExecutor.replace(retryTask);

                        gpsState += 1;
                    }
                }

                if (!discard) {
                    double weight = positionData.speed;
                    long age = positionData.elapsedNanos;

                    // Accepts only when speed is at most 150 and elapsedNanos at most 5000. A
                    // failing fix can still replace the kept best if its speed is no larger and
                    // its elapsedNanos smaller, so the end of the attempt judges the best of what
                    // arrived.
                    if (!((weight <= ACCURACY_THRESHOLD) && (age <= MAX_NETWORK_DATA_AGE))) {
                        stringBuilder = new StringBuilder().append("filtered gps location:").append("accuracy=").append(weight).append(",age=").append(age);

                        if (weight <= bestData.speed && age < bestData.elapsedNanos) {
                            gpsLocation = positionData;
                        }

                        timeoutExecutor.replace(retryTask);

                        gpsState += 1;
                    } else {
                        gpsLocation = positionData;
                        gpsState = 3;
                    }
                }
            }

        }

        // At state 3 the kept fix is checked again, because it may still be the placeholder
        // (timestamp not positive) or a fix that only beat others. Failing either check routes the
        // attempt through onTimeout.
        if (gpsState == 3) {
            LocationFix position = gpsLocation;

            stopLocationUpdates();

            if (position.timestamp <= 0L) {
                onTimeout();

                return;
            }

            double weight = position.speed;
            long age = position.elapsedNanos;
            double ACCURACY_THRESHOLD = 150.0D;
            long MAX_NETWORK_DATA_AGE = 5000L;

            if (!((weight <= ACCURACY_THRESHOLD) && (age <= MAX_NETWORK_DATA_AGE))) {
                stringBuilder = new StringBuilder().append("filtered best gps location:").append("accuracy=").append(weight).append(",age=").append(age);

                onTimeout();

                return;
            }

            // The fix becomes current, which clears timeoutCount and rotates hints; then geofences
            // are evaluated.
            setCurrentLocation(position);

            stringBuilder = new StringBuilder().append("currentPosition=").append(position.timestamp).append(", ").append(LocationFix.providerName(position.provider)).append(", ").append(position.latitude).append(", ").append(position.longitude).append(", ").append(position.altitude).append(", ").append(position.accuracy).append(", ").append(position.bearing).append(", ").append(position.speed).append(", ").append(position.elapsedNanos);

            processGeofences();
        }
    }

    @Override
    public final void onTimeout() {
        timeoutCount += 1;

        stopLocationUpdates();

        if (networkHint == 1) {
            flushEgressCandidates();
        }

        scheduleNextUpdate();
    }

    @Override
    protected final void onMessage(int msg, Object data) {
        switch(msg) {
        case 0:
            startLocationUpdates();
        }
    }

    @Override
    public final void onNetworkLocationData(LocationFix positionData) {
        StringBuilder stringBuilder = new StringBuilder().append("onNetworkLocationData:").append(networkState);
        LocationFix bestData = networkLocation;
        DelayedDurableThreadPool timeoutExecutor = this.timeoutExecutor;
        Runnable retryTask = this.retryTask;

        if ((bestData == null) || (timeoutExecutor == null) || (retryTask == null)) {
            return;
        }

        if (positionData != null) {
            LocationFix currentData = currentLocation;
            long currentTime = currentData != null ? currentData.timestamp : 0L;
            long elapsedTime = positionData.timestamp - currentTime;

            if (elapsedTime <= 0L) {
                if ((networkHint == 1) || (clusterHint == 1)) {
                    networkState = 3;
                } else {
                    timeoutExecutor.replace(retryTask);

                    networkState += 1;
                }
            } else {
                boolean discard = false;

                if ((currentData != null) && ((networkHint != 0) || (clusterHint != 0))) {
                    if (!LocationFixUtils.isDifferentPosition(positionData, currentData)) {
                        discard = true;

                        stringBuilder = new StringBuilder().append("filtered outdated network location:").append("networkHint=").append(networkHint).append(",clusterHint=").append(clusterHint);

                        if ((networkHint == 1) || (clusterHint == 1)) {
                            networkState = 3;
                        } else {
                            timeoutExecutor.replace(retryTask);

                            networkState += 1;
                        }
                    }
                }

                if (!discard) {
                    double weight = positionData.speed;
                    long ACCURACY_THRESHOLD = 450L;
                    long age = positionData.elapsedNanos;
                    long MAX_NETWORK_DATA_AGE = networkHint != 1 && clusterHint != 1 ? 20000L : clusterTimeoutMs / 2L;

                    if (!((weight <= ACCURACY_THRESHOLD) && (age <= MAX_NETWORK_DATA_AGE))) {
                        stringBuilder = new StringBuilder().append("filtered network location:").append("accuracy=").append(weight).append(",age=").append(age);

                        if (weight <= bestData.speed && age < bestData.elapsedNanos) {
                            networkLocation = positionData;
                        }

                        if ((networkHint == 1) || (clusterHint == 1)) {
                            networkState = 3;
                        } else {
                            timeoutExecutor.replace(retryTask);

                            networkState += 1;
                        }
                    } else {
                        networkLocation = positionData;
                        networkState = 3;
                    }
                }
            }

        }

        if (networkState == 3) {
            LocationFix position = networkLocation;

            stopLocationUpdates();

            if (position.timestamp <= 0L) {
                onNetworkTimeout();

                return;
            }

            double weight = position.speed;
            long ACCURACY_THRESHOLD = 450L;
            long age = position.elapsedNanos;
            long MAX_NETWORK_DATA_AGE = networkHint != 1 && clusterHint != 1 ? 20000L : clusterTimeoutMs / 2L;

            if (!((weight <= ACCURACY_THRESHOLD) && (age <= MAX_NETWORK_DATA_AGE))) {
                stringBuilder = new StringBuilder().append("filtered best network location:").append("accuracy=").append(weight).append(",age=").append(age);

                onNetworkTimeout();

                return;
            }

            // networkRetries is reset only by an accepted network fix.
            networkRetries = 0;

            setCurrentLocation(position);

            stringBuilder = new StringBuilder().append("currentPosition=").append(position.timestamp).append(", ").append(LocationFix.providerName(position.provider)).append(", ").append(position.latitude).append(", ").append(position.longitude).append(", ").append(position.altitude).append(", ").append(position.accuracy).append(", ").append(position.bearing).append(", ").append(position.speed).append(", ").append(position.elapsedNanos);

            processGeofences();
        }
    }

    @Override
    public final void onNetworkTimeout() {
        LocationDataService locationProvider = this.locationProvider;

        if (locationProvider == null) {
            return;
        }

        timeoutCount += 1;
        networkRetries += 1;

        stopLocationUpdates();

        if ((locationProvider.isSourceEnabled(1)) && ((networkHint == 1) || (clusterHint == 1) || (networkRetries % 2 == 1))) {
            // networkTimeout 1 makes startLocationUpdates choose GPS.
            networkTimeout = 1;

            startLocationUpdates();
        } else {
            if (networkHint == 1) {
                flushEgressCandidates();
            }

            scheduleNextUpdate();
        }
    }

    @Override
    public final void onLocationData(LocationFix positionData) {
        PassiveLocationService passiveLocationService = this.passiveLocationService;
        DelayedDurableThreadPool geofencerExecutor = this.geofencerExecutor;

        if ((passiveLocationService == null) || (geofencerExecutor == null)) {
            return;
        }

        LocationFix currentData = currentLocation;
        long currentTime = currentData != null ? currentData.timestamp : 0L;
        long elapsedTime = positionData.timestamp - currentTime;

        // Fixes not newer than the accepted one are dropped.
        if (elapsedTime <= 0L) {
            StringBuilder stringBuilder = new StringBuilder().append("filtered ").append(LocationFix.providerName(positionData.provider)).append(" location:").append("elapsedTime=").append(elapsedTime);

            return;
        }

        // With no hint set, a fix is dropped when LocationFixUtils.isDifferentFix reports it
        // matches the accepted fix. With a hint of 1, it is dropped when isDifferentPosition
        // reports the same position.
        if ((currentData != null) && ((networkHint != 0) || (clusterHint != 0) || (!LocationFixUtils.isDifferentFix(positionData, currentData))) && (((networkHint != 1) && (clusterHint != 1)) || (!LocationFixUtils.isDifferentPosition(positionData, currentData)))) {
            StringBuilder stringBuilder = new StringBuilder().append("filtered outdated ").append(LocationFix.providerName(positionData.provider)).append(" location:").append("networkHint=").append(networkHint).append(",clusterHint").append(clusterHint);

            return;
        }

        boolean fromGps = positionData.isGps();
        // Limits depend on the provider: GPS uses 150 and 5000; other providers use 450 and 20000,
        // or clusterTimeoutMs / 2 while a network or cluster hint is 1.
        double ACCURACY_THRESHOLD = (fromGps ? 150 : 450);
        long MAX_NETWORK_DATA_AGE = (fromGps ? 5000L : networkHint != 1 && clusterHint != 1 ? 20000L : clusterTimeoutMs / 2L);
        double weight = positionData.speed;
        long age = positionData.elapsedNanos;

        if (!((weight <= ACCURACY_THRESHOLD) && (age <= MAX_NETWORK_DATA_AGE))) {
            StringBuilder stringBuilder = new StringBuilder().append("filtered ").append(LocationFix.providerName(positionData.provider)).append(" location:").append("accuracy=").append(weight).append(",age=").append(age);

            return;
        }

        setCurrentLocation(positionData);

        // Passive and Wi-Fi listening are re-registered and the pending timeoutTask is cancelled,
        // because processGeofences schedules a new one.
        passiveLocationService.addListener(this);

        registerWifiListener();

        geofencerExecutor.cancelAll();

        StringBuilder stringBuilder = new StringBuilder().append("currentPosition=").append(positionData.timestamp).append(", ").append(LocationFix.providerName(positionData.provider)).append(", ").append(positionData.latitude).append(", ").append(positionData.longitude).append(", ").append(positionData.altitude).append(", ").append(positionData.accuracy).append(", ").append(positionData.bearing).append(", ").append(positionData.speed).append(", ").append(positionData.elapsedNanos);

        processGeofences();
    }

    @Override
    public final void onMotionUpdate(SensorSampleList samples, boolean motionState) {
        SignificantMotionDataService motionService = this.motionService;

        if (motionService == null) {
            return;
        }

        motionService.addMotionListener(this);
        motionService.removeTimeoutListener(this);

        if (motionState) {
            notifyStateListeners(true);

            post(0, null);
        } else {
            rotateHints();

            notifyStateListeners(false);
            scheduleNextUpdate();
        }
    }

    @Override
    public final void onSignificantMotionTimeout() {
        SignificantMotionDataService motionService = this.motionService;

        if (motionService == null) {
            return;
        }

        motionService.addMotionListener(this);
        motionService.removeTimeoutListener(this);

        notifyStateListeners(true);

        post(0, null);
    }

    @Override
    protected final void onStart(Map args) {
        DataService wakeLock = this.wakeLock;
        DelayedDurableThreadPool geofencerExecutor = this.geofencerExecutor;
        DelayedDurableThreadPool timeoutExecutor = this.timeoutExecutor;

        if ((wakeLock == null) || (geofencerExecutor == null) || (timeoutExecutor == null)) {
            return;
        }

        // Holds a wake-lock reference that scheduleNextUpdate releases when the cycle goes idle.
        wakeLock.addReference("LocationEngineGeofenceService");

        timeoutCount = 0;
        networkRetries = 0;
        currentLocation = null;
        previousLocation = null;
        clusters = new MapTileData[2];
        previousClusters = new MapTileData[2];

        rotateHints();

        EngineState platform = EngineState.shared;
        if (platform != null) {
            clusterTimeoutMs = 10000L;
            defaultTimeoutMs = (platform.getSdkLevel() >= 21 ? 15000L : 20000L);
        }

        // Both pools are resumed, undoing the suspend in onStop, before the first attempt is
        // posted.
        geofencerExecutor.resume();
        timeoutExecutor.resume();

        post(0, null);
    }

    @Override
    protected final void onStop(Map args) {
        Queue queue = locationQueue;
        Map confidences = egressConfidences;
        Queue egress = egressListeners;
        Queue ingress = ingressListeners;
        Queue updates = pendingUpdates;
        Queue listeners = bestLocationListeners;
        SignificantMotionDataService motionService = this.motionService;
        EngineState platform = this.platform;
        PassiveLocationService passiveLocationService = this.passiveLocationService;
        DelayedDurableThreadPool geofencerExecutor = this.geofencerExecutor;
        DelayedDurableThreadPool timeoutExecutor = this.timeoutExecutor;
        DataService wakeLock = this.wakeLock;

        if ((queue == null) || (confidences == null) || (egress == null) ||
                (ingress == null) || (updates == null) || (listeners == null) ||
                (motionService == null) || (platform == null) || (passiveLocationService == null) ||
                (geofencerExecutor == null) || (timeoutExecutor == null) || (wakeLock == null)) {
            return;
        }

        queue.clear();
        confidences.clear();
        egress.clear();
        ingress.clear();
        updates.clear();
        listeners.clear();

        motionService.addMotionListener(this);
        motionService.removeTimeoutListener(this);

        if (platform.getPassiveLocationUpdates()) {
            passiveLocationService.addListener(this);
        }

        registerWifiListener();

        stopLocationUpdates();

        geofencerExecutor.suspend();
        timeoutExecutor.suspend();

        wakeLock.removeReference("LocationEngineGeofenceService");
    }

    @Override
    public final void onWifiScanResult(List wifiAps) {
        Queue locationQueue = this.locationQueue;
        AtomicInteger pendingFlag = this.pendingFlag;

        if ((locationQueue == null) || (pendingFlag == null)) {
            return;
        }

        int n = wifiAps.size();
        int numApMatches = 0;
        int numLocation = 0;

        synchronized (locationQueue) {

            for (Iterator iterator = locationQueue.iterator(); iterator.hasNext();) {
                ExtraData extra = (ExtraData) iterator.next();

                // An empty new scan matches nothing but still empties the stored list.
                if (n > 0) {
                    String ssid = extra.value;

                    if ((ssid == null) || (ssid.trim().length() == 0)) {
                        ssid = extra.name;
                    }
                    if ((ssid != null) && (ssid.trim().length() > 0)) {
                        for (int j = 0; j < n; j++) {

                            ExtraData e = (ExtraData) wifiAps.get(j);
                            String name = e.value;

                            if ((name == null) || (name.trim().length() == 0)) {
                                name = e.name;
                            }
                            if (ssid.equals(name)) {
                                numApMatches++;
                                break;
                            }
                        }
                    }
                }
                iterator.remove();

                numLocation++;
            }

            for (int j = 0; j < n; j++) {
                locationQueue.add((ExtraData) wifiAps.get(j));
            }
        }

        StringBuilder stringBuilder = new StringBuilder().append("hits=").append(numApMatches).append(",n=").append(numLocation).append(",%=").append((numLocation > 0 ? 1.0D * numApMatches / numLocation : 0.0D));

        // Half or fewer of the previous access points still visible, or no previous scan, means
        // the surroundings changed. For example, 2 of 4 matches gives 0.5 and sets pendingFlag,
        // while 3 of 4 gives 0.75 and does not.
        if ((numLocation == 0) || (1.0D * numApMatches / numLocation <= 0.5D)) {
            pendingFlag.set(1);

            registerWifiListener();
        }
    }

    /**
     * Moves each hint into its previous slot and clears it, so the code after a fix reads the
     * hints from before that fix; networkTimeout is also cleared.
     */
    private void rotateHints() {
        previousNetworkHint = networkHint;
        networkHint = 0;
        networkTimeout = 0;

        previousClusterHint = clusterHint;
        clusterHint = 0;

        previousDrivingHint = drivingHint;
        drivingHint = 0;
    }

    /**
     * Ends a cycle: arms timeoutTask on the geofencer pool, drops passive updates and Wi-Fi scan
     * listening, clears pendingFlag and releases the wake-lock reference taken in timeoutTask or
     * onStart.
     */
    private void scheduleNextUpdate() {
        DelayedDurableThreadPool geofencerExecutor = this.geofencerExecutor;
        Runnable timeoutTask = this.timeoutTask;
        EngineState platform = this.platform;
        PassiveLocationService passiveLocationService = this.passiveLocationService;
        DataService wakeLock = this.wakeLock;

        if ((geofencerExecutor == null) || (timeoutTask == null) || (platform == null) ||
            (passiveLocationService == null) || (wakeLock == null)) {
            return;
        }

        // After failures the delay is 60000 minus TimeUtils.decay(60000, 0.025, timeoutCount).
        // Otherwise a cluster hint of 1 uses clusterTimeoutMs (10000), and all other cases use
        // defaultTimeoutMs.
        long delay = defaultTimeoutMs;
        if (timeoutCount > 0) {
            delay = 60000L - TimeUtils.decay( 60000L, 0.025D, timeoutCount);
            StringBuilder stringBuilder = new StringBuilder().append("numTimeouts=").append(timeoutCount);
        }
        else if (clusterHint == 1) {
            delay = clusterTimeoutMs;
        }

        geofencerExecutor.executeAfter(timeoutTask, delay);

        if (platform.getPassiveLocationUpdates()) {
            passiveLocationService.removeListener(this);
        }
        AtomicInteger pendingFlag = this.pendingFlag;

        WifiScanDataService wifiManager = this.wifiManager;

        if ((pendingFlag != null) && (wifiManager != null)) {
            // Clears the pending rescan flag and starts Wi-Fi scans (this body adds the listener)
            // until the timeout task or a changed scan stops them again.
            pendingFlag.set(0);

            wifiManager.unregisterScanListener(this);
        }

        wakeLock.removeReference("LocationEngineGeofenceService");
    }

    /**
     * Every accepted fix passes through here, so hints rotate once per accepted fix and the
     * failure count resets.
     */
    private void setCurrentLocation(LocationFix positionData) {
        previousLocation = currentLocation;
        currentLocation = positionData;
        timeoutCount = 0;

        rotateHints();
    }

    private void startLocationUpdates() {
        // Picks the provider for an attempt. If the network is unusable (Wi-Fi scanning
        // unavailable or network source disabled) and GPS is disabled, the attempt counts as
        // failed and the cycle is rescheduled.
        WifiScanDataService wifiManager = this.wifiManager;
        LocationDataService locationProvider = this.locationProvider;
        NetworkLocationDataService networkService = this.networkService;

        if ((wifiManager == null) || (locationProvider == null) || (networkService == null)) {
            return;
        }

        boolean wifiScanAvailable = wifiManager.isDataAvailable();
        boolean networkEnabled = locationProvider.isSourceEnabled(0);
        boolean gpsEnabled = locationProvider.isSourceEnabled(1);

        StringBuilder stringBuilder = new StringBuilder().append("wifiScan=").append(wifiScanAvailable).append(",network=").append(networkEnabled).append(",gps=").append(gpsEnabled);

        if (!((wifiScanAvailable) && (networkEnabled)) && (!gpsEnabled)) {
            timeoutCount += 1;

            if (networkHint == 1) {
                flushEgressCandidates();
            }

            scheduleNextUpdate();

            return;
        }

        stringBuilder = new StringBuilder().append("startLocationDataUpdates:").append("wifiScan=").append(wifiScanAvailable).append(",networkHint=").append(networkHint).append(",networkTimeout=").append(networkTimeout).append(",clusterHint=").append(clusterHint).append(",clusterHint_0=").append(previousClusterHint).append(",drivingHint=").append(drivingHint).append(",drivingHint_0=").append(previousDrivingHint);

        // GPS is chosen when enabled and any of these holds: Wi-Fi scanning is unavailable, the
        // network just timed out, the current cluster and driving hints are both 1, or a network
        // hint comes with previous cluster and driving hints.
        if ((gpsEnabled) && ((!wifiScanAvailable) || (networkTimeout == 1) || ((networkHint == 1) && (previousClusterHint == 1) && (previousDrivingHint == 1)) || ((clusterHint == 1) && (drivingHint == 1)))) {
            gpsState = 0;

            // Placeholder best fix with maximal speed and elapsedNanos, so a real fix can beat it
            // in the best-so-far comparison.
            gpsLocation = new LocationFix();
            gpsLocation.speed = Double.MAX_VALUE;
            gpsLocation.elapsedNanos = Long.MAX_VALUE;

            networkLocation = null;
            networkTimeout = 0;

            networkService.addLocationListener(this);
            networkService.removeNetworkTimeoutListener(this);

            locationProvider.addLocationListener(this);
            locationProvider.addTimeoutListener(this);

            // locationSource tells retryTask and stopLocationUpdates which provider this attempt
            // uses.
            locationSource = 1;
        }
        else {
            networkState = 0;

            networkLocation = new LocationFix();
            networkLocation.speed = Double.MAX_VALUE;
            networkLocation.elapsedNanos = Long.MAX_VALUE;

            gpsLocation = null;

            locationProvider.removeLocationListener(this);
            locationProvider.removeTimeoutListener(this);

            networkService.removeLocationListener(this);
            networkService.addNetworkTimeoutListener(this);

            locationSource = 0;
        }
    }

    /**
     * Changes the listener registrations for the provider recorded in locationSource, then cancels
     * all tasks on the timeout pool, including a pending retryTask.
     */
    final void stopLocationUpdates() {
        NetworkLocationDataService networkService = this.networkService;
        LocationDataService locationProvider = this.locationProvider;
        DelayedDurableThreadPool timeoutExecutor = this.timeoutExecutor;

        if ((networkService == null) || (locationProvider == null) || (timeoutExecutor == null)) {
            return;
        }

        if (locationSource == 0) {
            networkService.addLocationListener(this);
            networkService.removeNetworkTimeoutListener(this);
        } else if (locationSource == 1) {
            locationProvider.removeLocationListener(this);
            locationProvider.removeTimeoutListener(this);
        }

        timeoutExecutor.cancelAll();
    }

    final void registerWifiListener() {
        WifiScanDataService wifiManager = this.wifiManager;

        if (wifiManager != null) {
            wifiManager.registerScanListener(this);
        }
    }

    /**
     * Reports every pending network-only exit without waiting for confirmation. triggerEgress is
     * asked for a breach per id, non-null breaches go out as one egress batch tagged with the
     * current location, the map is emptied and networkHint is cleared.
     */
    private void flushEgressCandidates() {
        Map<GeofenceId, int[]> confidences = egressConfidences;
        GeofenceDataService geofenceDataService = this.geofenceStore;

        if ((confidences == null) || (geofenceDataService == null)) {
            return;
        }

        LinkedList breachQueue = new LinkedList();

        Set<GeofenceId> geofenceIds = confidences.keySet();

        synchronized (confidences) {
            // Ids are removed through the key-set iterator while holding the map's lock, so each
            // pending exit is triggered at most once per flush.
            Iterator<GeofenceId> iterator = geofenceIds.iterator();
            while (iterator.hasNext()) {
                GeofenceBreach breach = geofenceDataService.triggerEgress(iterator.next());

                if (breach != null) {
                    breachQueue.add(breach);
                }

                iterator.remove();
            }
        }

        if (breachQueue.peek() != null) {
            BufferedLocation bufferedLocation = new BufferedLocation(currentLocation);
            bufferedLocation.name = "egress";
            bufferedLocation.queue = breachQueue;

            notifyEgressListeners(bufferedLocation);
        }

        networkHint = 0;
    }

    /**
     * Receives a BufferedLocation named "egress" whose queue holds the GeofenceBreach objects of
     * the fences just left.
     */
    public static interface EgressListener {
        public abstract void onEgress(BufferedLocation location);
    }

    /**
     * Receives a BufferedLocation named "ingress" whose queue holds the GeofenceBreach objects of
     * the fences just entered.
     */
    public static interface IngressListener {
        public abstract void onIngress(BufferedLocation location);
    }

    /**
     * Receives the breach with the smallest distance after each evaluation that did not post a
     * confirmation attempt, or null when no geofence was affected.
     */
    public static interface BestLocationListener {
        public abstract void onBestLocation(GeofenceBreach breach);
    }

    /**
     * active is true when a cycle starts because of motion, a Wi-Fi change or a motion timeout,
     * and false when the motion service reports no motion.
     */
    public static abstract interface StateListener {
        public abstract void onStateChange(boolean active);
    }
}
