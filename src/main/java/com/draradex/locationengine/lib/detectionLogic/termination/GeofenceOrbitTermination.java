package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.concurrent.DelayedDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.NetworkLocationCallback;
import com.draradex.locationengine.lib.concurrent.ServiceThreadPool;
import com.draradex.locationengine.lib.concurrent.ThreadPoolRegistry;
import com.draradex.locationengine.lib.data.DataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.detectionLogic.features.GeofenceProximityDetection;
import com.draradex.locationengine.lib.detectionLogic.features.GpsLocationDetection;
import com.draradex.locationengine.lib.detectionLogic.features.NetworkLocationDetection;
import com.draradex.locationengine.lib.detectionLogic.features.PassiveLocationDetection;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.LocationFix;
import com.draradex.locationengine.lib.util.LocationFixUtils;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.maputils.TileMath;

import java.util.List;

/*
 * Tracks the device while it is in a geofence orbit.
 * Incoming locations are fused and forwarded to the geofence proximity feature. The orbit ends when
 * a breach is not an egress or lies within 1609.34m, or when the fused location stays in place
 * for 10 minutes. A timeout, rescheduled after each proximity result, requests a fresh location
 * from the enabled providers.
 */

public final class GeofenceOrbitTermination extends DetectionFeature
{
  ServiceThreadPool timeoutScheduler;

  // live cross feature deps:
  GeofenceProximityDetection proximityFeature;
  GpsLocationDetection coarseFeature;
  NetworkLocationDetection networkFeature;
  PassiveLocationDetection passiveFeature;

  LocationDataService providerStatus;

  // run on the timeout pool when the timeout has elapsed or a location was requested.
  NetworkLocationCallback timeoutCallback = new NetworkLocationCallback()
  {
    @Override
    public final void run()
    {
      DataService wakeLock = GeofenceOrbitTermination.this.wakeLock;

      if (wakeLock != null)
      {
        wakeLock.addReference("DetectTerminationGeofenceOrbit");

        // timeout expired, check status of providers.
        GeofenceOrbitTermination.this.checkProviders();
      }
    }


    @Override
    public final void onLocation(LocationFix location)
    {
      DataService wakeLock = GeofenceOrbitTermination.this.wakeLock;

      if (wakeLock != null)
      {
        wakeLock.addReference("DetectTerminationGeofenceOrbit");

        if (location != null)
        {
          LocationFix lastLocation = GeofenceOrbitTermination.this.lastLocation;
          // With no last location, elapsedTime is the raw timestamp, so the first fix passes this
          // check whenever its timestamp is positive.
          long elapsedTime = location.timestamp - ((lastLocation != null) ? lastLocation.timestamp : 0L);

          // speed holds the accuracy
          double accuracy = location.speed;

          long age = location.elapsedNanos;

          /*
           * validate the fix based on timeDelta,
           * accuracy, and max-age.
           */
          if ((elapsedTime <= 0L) || !(accuracy <= 1350.0d) || (age > 20000L))
          {
            // A rejected fix leads to another provider request right away instead of waiting for
            // the next timeout.
            GeofenceOrbitTermination.this.checkProviders();
          } else
          {
            GeofenceOrbitTermination.this.fuseLocation(location);
          }
        } else
        {
          // no location could be obtained, check providers.
          GeofenceOrbitTermination.this.checkProviders();
        }
      }
    }
  };

  LocationFix fusedLocation, lastLocation;

  int timeoutCount;
  int networkTimeoutCount;


  DataService wakeLock;


  public GeofenceOrbitTermination()
  {
    this.timeoutScheduler = ThreadPoolRegistry.instance.getSerialPool("geofenceOrbitEndDetectThreadPool");
    this.proximityFeature = new GeofenceProximityDetection();
    this.coarseFeature = new GpsLocationDetection();
    this.networkFeature = new NetworkLocationDetection();
    this.passiveFeature = new PassiveLocationDetection();

    this.providerStatus = LocationDataService.getInstance();

    this.wakeLock = DataService.getInstance();
  }


  /*
   * Fuse a current location with a reference location.
   */
  final void fuseLocation(LocationFix location)
  {
    GeofenceProximityDetection proximityFeature = this.proximityFeature;

    if (proximityFeature != null)
    {
      LocationFix fusedLocation = this.fusedLocation;

      // pseudo kalman filter behavior.
      if (fusedLocation == null)
      {
        this.fusedLocation = location;
      } else
      {
        // weight both positions by their inverse accuracy variance.

        double distance = TileMath.haversineDistance(fusedLocation.latitude, fusedLocation.longitude, location.latitude, location.longitude);

        double fusedAccuracy = fusedLocation.speed; // speed holds the accuracy
        double locationAccuracy = location.speed;

        // The distance is divided by the combined accuracy. For example, accuracies of 30 and 40
        // combine to sqrt(900+1600)=50, so fixes 100 m apart give a ratio of 2.0, and fusion
        // starts over from the new fix.
        if ((distance / Math.sqrt((fusedAccuracy * fusedAccuracy) + (locationAccuracy * locationAccuracy))) >= 2.0d)
        {
          // locations are too far apart for their accuracies, restart from the new location.
          this.fusedLocation = location;
        } else
        {
          long timeDelta = location.timestamp - fusedLocation.timestamp;

          // Only latitude, longitude and speed of the fused fix are updated, never its timestamp.
          // So this measures time since the fused run began, and 600000 ms (10 min) of mutually
          // consistent fixes ends the orbit. The return skips updating lastLocation and the
          // proximity forward.
          if (timeDelta >= 600000L)
          {
            this.postMessage(this, DetectionEvent.GEOFENCE_ORBIT_END_STATIONARY, null);
            return;
          }

          // The combined accuracy is always below both inputs. For example, 30 and 40 give
          // sqrt(900*1600/2500)=24.
          double newAccuracy = Math.sqrt((fusedAccuracy * fusedAccuracy * locationAccuracy * locationAccuracy) / ((fusedAccuracy * fusedAccuracy) + (locationAccuracy * locationAccuracy)));

          // The weights new²/accuracy² add up to 1. With 24, 30 and 40 they are 0.64 and 0.36, so
          // the more accurate fix pulls harder.
          double fusedLatitude = (((newAccuracy * newAccuracy) / (fusedAccuracy * fusedAccuracy)) * fusedLocation.latitude) + (((newAccuracy * newAccuracy) / (locationAccuracy * locationAccuracy)) * location.latitude);
          double fusedLongitude = (((newAccuracy * newAccuracy) / (fusedAccuracy * fusedAccuracy)) * fusedLocation.longitude) + (((newAccuracy * newAccuracy) / (locationAccuracy * locationAccuracy)) * location.longitude);

          // This changes the stored fix object in place. The first fix kept above is the same
          // object that was set as lastLocation and posted to the proximity feature.
          fusedLocation.latitude = fusedLatitude;
          fusedLocation.longitude = fusedLongitude;

          fusedLocation.speed = newAccuracy;  // speed holds the accuracy
        }
      }

      // always update the last location.
      this.lastLocation = location;

      // Any fused fix resets the timeout backoff count.
      this.timeoutCount = 0;

      // always forward the new location to the geofence proximity detector.
      proximityFeature.postMessage(this, DetectionEvent.GEOFENCE_PROXIMITY, location);
    }
  }


  private long computeTimeout()
  {
    long timeout = 10L * 60L * 1000L;
    double scaleFactor = 0.015d;
    // The base is 10 minutes. The delay is that base minus TimeUtils.decay of it, so it depends on
    // timeoutCount, which fuseLocation sets back to 0.
    long timeoutDelayTime = timeout - TimeUtils.decay(timeout, scaleFactor, this.timeoutCount);

    return timeoutDelayTime;
  }


  @Override
  protected final void onRelease()
  {
    GeofenceProximityDetection proximityFeature = this.proximityFeature;
    if (proximityFeature != null)
    {
      proximityFeature.reset();
      this.proximityFeature = null;
    }

    this.providerStatus = null;

    GpsLocationDetection coarseFeature = this.coarseFeature;
    if (coarseFeature != null)
    {
      coarseFeature.reset();
      this.coarseFeature = null;
    }

    this.lastLocation = null;

    this.fusedLocation = null;

    NetworkLocationDetection networkFeature = this.networkFeature;
    if (networkFeature != null)
    {
      networkFeature.reset();
      this.networkFeature = null;
    }

    ServiceThreadPool timeoutScheduler = this.timeoutScheduler;
    if (timeoutScheduler != null)
    {
      timeoutScheduler.reset();
      this.timeoutScheduler = null;
    }

    // With the callback null, both scheduleTimeout and the network-timeout branch do nothing after
    // release.
    this.timeoutCallback = null;

    PassiveLocationDetection passiveFeature = this.passiveFeature;
    if (passiveFeature != null)
    {
      passiveFeature.reset();
      this.passiveFeature = null;
    }

    this.wakeLock = null;
  }


  /*
   * when geofence orbit start is enabled:
   *
   * - reset the counters and locations
   * - set the sender as the consumer
   * - resume the timeout pool
   * - request geofence proximity
   */
  @Override
  protected final void onEventEnabled(DetectionFeature sender, DetectionEvent event, Object data)
  {
    switch (event)
    {
      case GEOFENCE_ORBIT_START:

        DataService wakeLock = this.wakeLock;
        DelayedDurableThreadPool timeoutScheduler = this.timeoutScheduler;
        DetectionFeature proximityFeature = this.proximityFeature;

        if ((wakeLock != null) && (timeoutScheduler != null) && (proximityFeature != null))
        {
          this.timeoutCount = 0;
          this.networkTimeoutCount = 0;
          // Cleared so that a new orbit never fuses with positions from a previous one.
          this.lastLocation = this.fusedLocation = null;

          // The wakeLock reference is held while work is active. scheduleTimeout releases it while
          // waiting, the callback takes it again when it runs, and orbit end releases it.
          wakeLock.addReference("DetectTerminationGeofenceOrbit");

          // keep track of the sender so it can be the consumer when an event completes with data.
          this.setConsumer(sender, event);

          // The pool is resumed before the proximity request, so the timeout scheduled from its
          // result can run.
          timeoutScheduler.resume();
          proximityFeature.postMessage(this, DetectionEvent.GEOFENCE_PROXIMITY, null);
        }
        break;
    }
  }


  @Override
  protected final void onEventDisabled(DetectionFeature sender, DetectionEvent event, Object data)
  {
    switch (event)
    {
      case GEOFENCE_PROXIMITY:
      {
        List<GeofenceBreach> breaches = (List<GeofenceBreach>) data;
        int count = (breaches != null) ? breaches.size() : 0;
        long timeout = 60L * 60L * 1000L;

        if (count > 0)
        {
          double minDistance = Double.MAX_VALUE;

          for (int i = 0; i < count; ++i)
          {
            GeofenceBreach breach = breaches.get(i);

            // Any non-egress breach ends the orbit immediately, wherever it appears in the list.
            if (breach.egress != true)
            {
              // a breach that is not an egress ends the orbit.
              this.postMessage(this, DetectionEvent.GEOFENCE_ORBIT_END, null);
              return;
            }

            // A breach at exactly 1609.34 m already ends the orbit.
            if (breach.distance <= 1609.34)
            {
              this.postMessage(this, DetectionEvent.GEOFENCE_ORBIT_END, null);
              return;
            } else if (breach.distance < minDistance)
            {
              // update the minimum distance among the egress breaches.
              minDistance = breach.distance;
            }
          }

          // time to reach the threshold from the minimum distance among all breaches.
          double distanceThreshold = 1609.34;
          double distanceFromThreshold = minDistance - distanceThreshold;

          // For example, a nearest breach at 5000 m gives (5000-1609.34)/34.7215968, about 97.65
          // s, so the timeout is about 97653 ms.
          double speed = 34.7215968;

          // The timeout is capped at 1 hour, which is also the value when there are no breaches.
          // Breaches closer than about 2130 m fall under 15 s and are raised to the minimum below.
          timeout = Math.min(Double.valueOf((distanceFromThreshold / speed) * 1000L).longValue(), 60L * 60L * 1000L);
        }

        final long minTimeout = 15L * 1000L;

        // adjust the timeout when approaching the given threshold, to force a check for termination sooner.
        if (timeout < minTimeout)
        {
          timeout = minTimeout;
        }

        // increase the frequency of our update when it appears we may be approaching the 1609m threshold.
        this.scheduleTimeout(timeout);
        break;
      }


      case PASSIVE_LOCATION_DETECTION:
      {
        DelayedDurableThreadPool locationCallbackScheduler = this.timeoutScheduler;

        if (locationCallbackScheduler != null)
        {
          LocationFix newFix = (LocationFix) data;
          LocationFix lastFix = this.lastLocation;

          // Only GPS fixes are used, and only if there is no last fix or the fix is distinct from
          // it under the 15000 window.
          if (newFix.isGps() && ((lastFix == null) || LocationFixUtils.isDistinctFix(lastFix, newFix, 15000L)))
          {
            long elapsedTime = newFix.timestamp - ((lastFix != null) ? lastFix.timestamp : 0L);

            // speed holds the accuracy
            double accuracy = newFix.speed;

            long age = newFix.elapsedNanos;

            /*
             * validate the fix based on timeDelta,
             * accuracy, and max-age.
             */
            if ((elapsedTime <= 0L) || !(accuracy <= 1350.0d) || (age > 20000L))
            {
              new StringBuilder("filtered passive location:").append("elapsedTime=").append(elapsedTime).append(",accuracy=").append(accuracy).append(",age=").append(age);

            } else
            {
              // a usable fix arrived, cancel the timeout and fuse the location.
              locationCallbackScheduler.cancelAll();

              this.fuseLocation(newFix);
            }
          } else
          {
            new StringBuilder("passive location filtered:provider=").append(LocationFix.providerName(newFix.provider));
          }
        }
        break;
      }


      case NETWORK_LOCATION_DETECTION:
      case COARSE_LOCATION_DETECTION:
      {
        /*
         * use location updates from both network and GPS sources to update
         * the user's position.
         */
        LocationFix newFix = (LocationFix) data;

        if (event == DetectionEvent.NETWORK_LOCATION_DETECTION)
        {
          // A network success restarts the alternation, so the next network timeout tries GPS
          // first.
          this.networkTimeoutCount = 0;
        }

        // fuse the incoming location.
        this.fuseLocation(newFix);
        break;
      }


      case NETWORK_LOCATION_DETECTION_TIMEOUT:
      {
        LocationDataService providerStatus = this.providerStatus;
        GpsLocationDetection coarseFeature = this.coarseFeature;
        ServiceThreadPool timeoutScheduler = this.timeoutScheduler;
        NetworkLocationCallback timeoutCallback = this.timeoutCallback;
        PassiveLocationDetection passiveFeature = this.passiveFeature;
        DataService wakeLock = this.wakeLock;

        if ((providerStatus != null) && (coarseFeature != null) && (timeoutScheduler != null) && (timeoutCallback != null) && (passiveFeature != null) && (wakeLock != null))
        {
          // the network location request timed out.
          ++this.timeoutCount;
          ++this.networkTimeoutCount;

          // on every other network timeout, try a coarse (gps) location if gps is enabled.
          if (providerStatus.isSourceEnabled(1) && ((this.networkTimeoutCount % 2) == 1))
          {
            coarseFeature.postMessage(this, DetectionEvent.COARSE_LOCATION_DETECTION, this.lastLocation);
          } else
          {
            this.scheduleTimeout(this.computeTimeout());
          }
        }
        break;
      }


      case LOCATION_DETECTION_TIMEOUT:
      {
        // The timeout counts toward the backoff before the next wait is scheduled.
        ++this.timeoutCount;
        this.scheduleTimeout(this.computeTimeout());
        break;
      }


      case GEOFENCE_ORBIT_END:
      case GEOFENCE_ORBIT_END_STATIONARY:
      {
        PassiveLocationDetection passiveFeature = this.passiveFeature;
        DelayedDurableThreadPool timeoutScheduler = this.timeoutScheduler;
        DataService wakeLock = this.wakeLock;

        if ((passiveFeature != null) && (timeoutScheduler != null) && (wakeLock != null))
        {
          // stop passive location updates.
          passiveFeature.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, Boolean.FALSE);
          timeoutScheduler.suspend();
          this.setConsumer(null, null);
          // Unlike the other terminations, the event's data is forwarded to the sender.
          sender.postMessage(sender, event, data);

          wakeLock.removeReference("DetectTerminationGeofenceOrbit");
        }
        break;
      }
    }
  }


  private void scheduleTimeout(long timeoutDelay)
  {
    DelayedDurableThreadPool timeoutScheduler = this.timeoutScheduler;
    NetworkLocationCallback timeoutCallback = this.timeoutCallback;
    PassiveLocationDetection passiveFeature = this.passiveFeature;
    DataService wakeLock = this.wakeLock;

    if ((timeoutScheduler != null) && (timeoutCallback != null) && (passiveFeature != null) && (wakeLock != null))
    {
      timeoutScheduler.executeAfter(timeoutCallback, timeoutDelay);

      // listen for passive location updates while waiting

      passiveFeature.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, Boolean.TRUE);


      wakeLock.removeReference("DetectTerminationGeofenceOrbit");
    }
  }


  /*
   * Request a location from the enabled providers: network first, otherwise gps.
   * If no provider is enabled, schedule another timeout.
   */
  final void checkProviders()
  {
    LocationDataService status = this.providerStatus;
    PassiveLocationDetection passiveFeature = this.passiveFeature;
    NetworkLocationDetection networkFeature = this.networkFeature;
    GpsLocationDetection gpsLocationFeature = this.coarseFeature;

    if ((status != null) && (passiveFeature != null) && (networkFeature != null) && (gpsLocationFeature != null))
    {
      // Source 0 is network and source 1 is GPS, the same ids used in the network-timeout branch.
      boolean networkEnabled = status.isSourceEnabled(0);
      boolean gpsEnabled = status.isSourceEnabled(1);

      /*
       * if no providers are available, schedule the timeout to check again later and quit.
       */
      if ((networkEnabled != true) && (gpsEnabled != true))
      {
        // Having no enabled provider counts as a timeout, so repeated checks back off.
        ++this.timeoutCount;
        this.scheduleTimeout(this.computeTimeout());

        return;
      }

      /*
       * if network provider is available, try location update :
       */
      if (networkEnabled == true)
      {
        // stop passive location updates.
        passiveFeature.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, Boolean.FALSE);

        // request a network location.
        networkFeature.postMessage(this, DetectionEvent.NETWORK_LOCATION_DETECTION, this.lastLocation);

      } else
      {
        /*
         * stop passive location updates.
         */
        passiveFeature.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, Boolean.FALSE);

        // request a coarse (gps) location.
        gpsLocationFeature.postMessage(this, DetectionEvent.COARSE_LOCATION_DETECTION, this.lastLocation);
      }
    }
  }
}
