/*
 * Matches incoming location fixes against a road network and publishes the matched route to
 * registered listeners. onStart takes a wake-lock reference, builds a fresh MapMatcher and
 * subscribes to LocationDataService. Each accepted fix in onLocationUpdate becomes lastLocation,
 * and the pool's pending work is cancelled before updateTask is queued. updateTask runs the
 * matcher, and processRoutes orders, filters and de-duplicates the matches into one
 * UrbanCanyonLocation with history, which dispatchRoute hands to the route listeners. The fix
 * callback and the task share runStartTime and lastOutputTime to drop matches that have been
 * overtaken.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.geom.GeomManager;
import com.draradex.locationengine.lib.concurrent.DurableThreadPool;
import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.locationEngine.support.EngineState;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.models.data.UrbanCanyonLocation;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;
import com.draradex.urbancanyon.lib.MapMatcher;
import com.draradex.urbancanyon.lib.RouteSearcher;
import com.draradex.urbancanyon.lib.model.RoutePoint;
import com.draradex.urbancanyon.lib.model.SamplePoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class TrackerService extends ManagedService implements LocationDataService.LocationFixListener, LocationDataService.TimeoutListener
{
    public static TrackerService instance;

    /**
     * This is the newest accepted fix. updateTask reads it when the task starts, not when it was
     * queued.
     */
    LocationFix lastLocation;
    LocationDataService  sensorSource;
    MapMatcher   matcher;
    DurableThreadPool    threadPool;
    EngineState settings;
    DataService wakeLock;
    public Queue         updateListeners = new ConcurrentLinkedQueue();
    public Queue routeListeners  = new ConcurrentLinkedQueue();
    /**
     * The last dispatched route. Its timestamp is the lower bound that processRoutes uses to drop
     * points that are not newer.
     */
    UrbanCanyonLocation lastRoute;

    /**
     * Set to the wall time of every dispatch. updateTask compares it with runStartTime to find
     * matches that a raw dispatch has overtaken.
     */
    AtomicLong lastOutputTime = new AtomicLong(0);
    /**
     * Start time of the running match, or 0 when none is running. onLocationUpdate reads it to see
     * how long the current match has taken.
     */
    AtomicLong runStartTime   = new AtomicLong(0);
    Runnable updateTask;
    /**
     * Counters for logPerfInfo, reset on each start. Runs that find no match count as neither a
     * hit nor a miss.
     */
    int misses, runs, hits;
    long totalUpdateTime;

    public static TrackerService getInstance()
    {
        // Lazily creates the shared instance. The constructor does not set instance, so a
        // TrackerService built with new is not returned here.
        return (instance != null) ? instance : (instance = new TrackerService());
    }

	public TrackerService()
	{
		super("LocationEngineTrackerService");

        threadPool = ThreadPoolRegistry.instance.getThreadPool("trackerUpdateThreadPool");

        updateTask = new Runnable()
        {
	        @Override
            public final void run()
            {
                // Fields are copied to locals. Once onReset has nulled any of them, a run does
                // nothing.
                AtomicLong startTime = runStartTime;
                LocationFix location     = lastLocation;
                MapMatcher mapMatcher   = matcher;
                AtomicLong outputTime  = lastOutputTime;

                if ((startTime != null) && (location != null) && (mapMatcher != null) && (outputTime != null))
	            {
					boolean omitted = false;

                    runs ++;

                    long now = TimeUtils.getTimeMillis();

                    startTime.set(now);

                    try
                    {
                        // The timestamp is divided by 1000 here, and processRoutes multiplies
                        // route timestamps by 1000, so times come back to the fix's scale: 1500
                        // becomes 1.5 and then 1500 again.
                        List matches = mapMatcher.match(new SamplePoint(
		                        location.latitude,  location.longitude,
                                location.altitude, location.accuracy,
                                location.bearing, location.speed,
                                location.timestamp / 1000.0,
                                location.sequence
                        ));
                        int matchesCount = (matches != null) ? matches.size() : 0;

                        if (matchesCount > 0)
                        {
                            // filter out results from earlier matches if we don't have a time window
                            if ((mapMatcher.timeWindow > 0) || (startTime.get() > outputTime.get()))
                            {
                                // startTime still holds this run's start. Without a time window, a
                                // raw fix dispatched by onLocationUpdate during the match makes
                                // lastOutputTime later, and this result is then counted as a miss;
                                // equal milliseconds also count as a miss.
                                hits ++;

                                if (mapMatcher.timeWindow > 0)
                                {
                                    processRoutes(matches);
                                }
                                else
                                {
                                    // fire first match
                                    processRoutes(matches.subList(0, 1));
                                }
                            }

                            else
                            {
                                misses ++;

                                omitted = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.log("LocationEngineTrackerService", e);
                    }
                    finally
                    {
	                    // Zeroing in finally marks that no match is running, even when the match
	                    // throws. Update listeners hear after every run, matched or not.
	                    startTime.set(0);

	                    now = TimeUtils.getTimeMillis() - now;

	                    totalUpdateTime += now;

	                    logPerfInfo(omitted, now);

			            notifyUpdateListeners();
                    }
                }
            }
        };

		settings = EngineState.shared;
		sensorSource     = LocationDataService.getInstance();
        wakeLock     = DataService.getInstance();
	}

    /**
     * Builds a time-ordered feed: a point is kept only if its millisecond time is after the last
     * kept point (starting from lastRoute) and before the next point in the list. For example,
     * with lastRoute at 9000 and points at 10.0, 10.5 and 10.3 s, 10000 is kept, 10500 is dropped
     * because it is not below 10300, and 10300 is kept, since the last point is bounded only by
     * Long.MAX_VALUE.
     */
    protected final void processRoutes(List routes)
    {
        MapMatcher matcher = this.matcher;
        int count = (routes != null) ? routes.size() : 0;

        if ((matcher != null) && (count > 0))
        {
        	ArrayList<com.draradex.urbancanyon.lib.model.LocationFix> feeds = new ArrayList();
        	long now;
        	long lastRouteTime = lastRoute != null ? lastRoute.timestamp : 0;

            int i;

            for (i = 0; i < count; i ++)
            {
		        RoutePoint evaluation = (RoutePoint)routes.get(i);

		        now = (long)(evaluation.getTimestamp() * 1000);

		        long nextTimestamp = (i + 1 < count) ? (long)(((RoutePoint)routes.get(i + 1)).getTimestamp() * 1000) : Long.MAX_VALUE;

                if ((now > lastRouteTime) && (now < nextTimestamp))
                {
	                // let's output any interpolated route info
			        List<com.draradex.urbancanyon.lib.model.LocationFix> fixes = evaluation.interpolate();
			        int fixCount = (fixes != null) ? fixes.size() : 0;

			        if (fixCount > 0)
			        {
				        // Interpolated fixes follow the same rule: each must come after the last
				        // accepted one and before the next fix. The final fix must come before the
				        // point's own time, so fixes at or past the point are dropped.
				        long prevT = lastRouteTime;

				        for (int j = 0; j < fixCount; j ++)
				        {
	                        com.draradex.urbancanyon.lib.model.LocationFix fix = fixes.get(j);
					        long t1 = fix.getTimestampMillis();
					        long t2 = j + 1 < fixCount ? fixes.get(j + 1).getTimestampMillis() : now;

					        if (t1 > prevT && t1 < t2)
					        {
						        feeds.add(fix);

						        prevT = t1;
					        }
					        else
					        {
						        // filter event
					        }
				        }
			        }

	                // The point itself is added after its interpolated fixes. Its offset from the
	                // sample has a floor of 5, and its bearing comes from the matched segment when
	                // there is one, otherwise from the sample.
	                feeds.add((evaluation.sample != null) ? new com.draradex.urbancanyon.lib.model.LocationFix(
	                        evaluation,
			                evaluation.getTimestamp(),
			                Math.max(5, evaluation.offsetFromSample()),
			                evaluation.sample.speed,
			                (evaluation.segment != null) ? evaluation.segment.getBearing() : evaluation.sample.bearingRad,
			                evaluation.sample.elapsedRealtimeNanos
		                ) : null);

                    lastRouteTime = now;
                }
                else
                {
                    new StringBuilder("filtered[old eval]=")
                        .append(evaluation.getLatitude())
                        .append(",")
                        .append(evaluation.getLongitude());
                }
            }

            if ((count = feeds.size()) > 0)
            {
                // The newest entry is captured before de-duplication. The backward walk keeps it
                // anyway, because it is seen first.
                UrbanCanyonLocation last  = new UrbanCanyonLocation(feeds.get(count - 1));
                HashSet<String>        seen = new HashSet<String>();

                // Walking backwards keeps the latest fix at each coordinate pair, and removals do
                // not shift indexes still to be visited; for example, A, B, A leaves B, A. The key
                // joins the radian latitude and longitude as text, so only exact repeats collapse.
                for (i = count - 1; i >= 0; i --)
                {
                    com.draradex.urbancanyon.lib.model.LatLonAlt pt = feeds.get(i);

                    // duplicate coordinate conditional
                    if (! seen.add(pt.latitudeRad + "," + pt.longitudeRad))
                    {
                        feeds.remove(i);

                        count --;
                    }
                }

	            // history lists the surviving fixes oldest first and ends with the same fix that
	            // last wraps.
	            ArrayList history = new ArrayList();

	            for (i = 0; i < count; i++)
	            {
		            com.draradex.urbancanyon.lib.model.LocationFix l = feeds.get(i);

	                history.add(new UrbanCanyonLocation(l));

				}

                last.history = history;

	            dispatchRoute(last);
            }
        }
    }

    private void dispatchRoute(UrbanCanyonLocation route)
    {
        AtomicLong outputTime   = lastOutputTime;
	    Queue      listeners = routeListeners;

	    if ((outputTime != null) && (listeners != null))
	    {
		    // Stamping the output time lets a running match see that it was overtaken. lastRoute
		    // becomes the lower bound for the next processRoutes call.
		    outputTime.set(TimeUtils.getTimeMillis());
		    lastRoute = route;

		    // A route that arrives without history gets a one-item list holding itself.
		    if (route.history == null)
		    {
	            ArrayList<UrbanCanyonLocation> history = new ArrayList<>(1);

	            history.add(route);

			    route.history = history;
		    }

            synchronized (listeners)
            {
	            // Listeners are called under the queue's monitor. Each failure is logged without
	            // stopping the rest.
	            for (Object l : listeners)
	            {
		            try
		            {
			            ((RouteListener)l).onRouteUpdate(route);
		            }
		            catch (Exception e)
		            {
			            e.printStackTrace();

			            ErrorLogger.log("LocationEngineTrackerService", e);
		            }
	            }
            }
	    }
    }

	protected final void notifyUpdateListeners()
	{
		// Runs after every updateTask run, so listeners get a signal even when no route was
		// dispatched.
		Queue listeners = updateListeners;

		if (listeners != null)
		{
			synchronized (listeners)
			{
				for (Object l : listeners)
				{
					try
					{
						((UpdateListener)l).onUpdate();
					}
					catch (Exception e)
					{
						e.printStackTrace();

						ErrorLogger.log("LocationEngineTrackerService", e);
					}
				}
			}
		}
	}

	@Override
	protected final void onReset()
	{
		// After this, every entry point finds a null field and returns, including a run that is
		// already on the pool.
		lastOutputTime = null;
		runStartTime   = null;
		DurableThreadPool pool = threadPool;

		if (pool != null)
		{
			pool.reset();

			threadPool = null;
		}
		sensorSource   = null;
        settings     = null;
		lastLocation = null;
		lastRoute    = null;
        Queue listeners = updateListeners;

        if (listeners != null)
        {
            listeners.clear();
	        updateListeners = null;
        }

	    listeners = routeListeners;

        if (listeners != null)
        {
            listeners.clear();
	        routeListeners = null;
        }

		updateTask = null;
        matcher      = null;
        wakeLock     = null;
	}

	@Override // LocationDataService.LocationFixListener
	public final void onLocationUpdate(LocationFix info)
	{
		MapMatcher mapMatcher = matcher;
		AtomicLong startTime = runStartTime;
		DurableThreadPool pool   = threadPool;
		Runnable  task       = updateTask;

		// Fixes whose elapsedNanos is above 15000 are ignored, and so is every fix after onReset.
		if (
			(mapMatcher != null) &&
			(startTime  != null) &&
			(pool != null) &&
			(task != null) &&
			(info != null) && (info.elapsedNanos <= 15000L)
		) {
            // move the map focus to the new location
            double fLat = info.latitude;
            double fLon = info.longitude;

            RouteSearcher roads = mapMatcher.roads;
            GeomManager graph = (roads != null) ? roads.graph : null;

            if (graph != null)
            {
                // The graph focus follows every accepted fix, including one that is dispatched
                // raw.
                graph.focusLat = fLat;
                graph.focusLon = fLon;
            }

            if (
                (mapMatcher.timeWindow <= 0) &&
                (startTime.get() != 0) &&
                ((TimeUtils.getTimeMillis() - startTime.get()) > 1000)
            ) {
                // just dispatch raw location if we don't have a time window and the running match has taken over a second
                dispatchRoute(new UrbanCanyonLocation(info));
            }

            else
            {
	            // The task reads lastLocation when it runs, so it works on the newest fix. With a
	            // time window set, the raw shortcut above is never taken.
	            lastLocation = info;

                pool.cancelAll();
                pool.execute(task);
            }
        }
	}

	@Override // LocationDataService.TimeoutListener
	public final void onTimeout()
	{
		// re-register with the location data service
		unregisterSensors();
        registerSensors();
	}

	@Override
	protected final void onStart(Map args)
	{
		DataService wakeLock = this.wakeLock;
		EngineState settings = this.settings;
		DurableThreadPool pool = threadPool;

		if ((wakeLock != null) && (settings != null) && (pool != null))
		{
			// The reference taken here is released in onStop.
			wakeLock.addReference("LocationEngineTrackerService");

			lastLocation = null;
			lastRoute = null;
			// lastRoute is cleared, so the first run after a start accepts any point later than
			// time 0.
			misses = runs = hits = 0;
			totalUpdateTime = 0;
			// A new matcher on each start discards match state from earlier runs. The time window
			// is maxLatency capped at 300: 600 gives 300, and 0 means only the first match of each
			// run is used.
			matcher = new MapMatcher();
			matcher.timeWindow = Math.min(settings.maxLatency, 300);

			pool.resume();

	        // start receiving location updates
	        registerSensors();
		}
	}

	@Override
	protected final void onStop(Map args)
	{
		Queue listeners = routeListeners;
		DurableThreadPool pool = threadPool;
		DataService wakeLock = this.wakeLock;

		if ((listeners != null) && (pool != null) && (wakeLock != null))
		{
			// Only routeListeners are cleared here; updateListeners stay registered across a
			// restart.
			listeners.clear();

			unregisterSensors();

			pool.suspend();

			wakeLock.removeReference("LocationEngineTrackerService");
		}
	}

    private void logPerfInfo(boolean omitted, long updateTime)
    {
        StringBuilder buffer = new StringBuilder();

        buffer
            .append("omitted=")
            .append(omitted)
            .append("|updateTime=")
            .append(updateTime)
            .append("|runs=")
            .append(runs)
            .append("|hits=")
            .append(hits)
            .append("|misses=")
            .append(misses)
            .append("|avg=")
            .append((runs > 0) ? (totalUpdateTime / runs) : 0)
        ;

    }

    private void registerSensors()
    {
		LocationDataService service = sensorSource;

		if (service != null)
		{
			service.addLocationListener(this);
        	service.addTimeoutListener(this);
		}
    }

    private void unregisterSensors()
    {
		LocationDataService service = sensorSource;

		if (service != null)
		{
			service.removeLocationListener(this);
        	service.removeTimeoutListener(this);
		}
    }

    /**
     * Receives each dispatched route; a processed route's history holds its fixes oldest first.
     */
    public interface RouteListener
    {
        public void onRouteUpdate(UrbanCanyonLocation location);
    }

    /**
     * Signalled after every match run, whatever its outcome.
     */
    public interface UpdateListener
    {
        public void onUpdate();
    }
}
