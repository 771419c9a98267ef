/*
 * Ends a geofence session from callbacks of a shared GeofenceService. Handling GEOFENCE_START
 * registers this object in the service's egress, ingress, best-location and state listener queues,
 * starts the service and records the sender as consumer; egress and ingress locations are then
 * forwarded to that consumer. State callbacks time how long the device stays outside, and
 * best-location callbacks can end the orbit; both post an end event to this feature. Handling
 * GEOFENCE_END or GEOFENCE_END_ORBIT undoes the registration, stops the service, clears the
 * consumer and notifies the sender.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceService;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceService.BestLocationListener;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceService.EgressListener;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceService.IngressListener;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceService.StateListener;
import com.draradex.locationengine.lib.models.data.BufferedLocation;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.Map;
import java.util.Queue;

/*
 * a termination feature that ends a geofence session when the geofence state stays
 * 'outside' for at least 3 minutes, or when the best location leaves the geofence orbit.
 */
public final class GeofenceTermination extends DetectionFeature implements EgressListener, IngressListener, BestLocationListener, StateListener
{
  GeofenceService serviceState;
  /**
   * Start of the current outside period in milliseconds; 0 means no outside period is being timed.
   */
  long outsideSince;


  public GeofenceTermination()
  {
    // Reuses the service in the static instance field, creating and storing one only when it is
    // null, so features built this way share one service.
    this.serviceState = (GeofenceService.instance != null) ? GeofenceService.instance : (GeofenceService.instance = new GeofenceService());
  }


  @Override
  protected final void onRelease()
  {
    ManagedService serviceState = this.serviceState;
    if (serviceState != null)
    {
      //
      // stop the geofence service
      //
      serviceState.stop(null);
      // With the field null, later enable and disable handlers skip all their work because they
      // test it first.
      this.serviceState = null;
    }
  }


  /*
   * forward to the consumer
   */
  @Override
  public final void onEgress(BufferedLocation location)
  {
    // Read once so the null check and the post use the same consumer.
    DetectionFeature consumer = this.consumer;

    if (consumer != null)
    {
      consumer.postMessage(this, DetectionEvent.GEOFENCE_EGRESS_LOCATION, location);
    }
  }


  @Override
  public final void onIngress(BufferedLocation location)
  {
    DetectionFeature consumer = this.consumer;

    if (consumer != null)
    {
      consumer.postMessage(this, DetectionEvent.GEOFENCE_INGRESS_LOCATION, location);
    }
  }


  /*
   * end the geofence orbit when there is no best location, or when the best location
   * is an egress more than 1609.34m (1mi) away.
   */
  @Override
  public final void onBestLocation(GeofenceBreach location)
  {
    // Returns for an ingress, or for an egress at 1609.34m or less. An egress at 2000m posts the
    // end event, as does a null location; an egress at 1000m does not.
    if ((location != null) && ((location.egress != true) || !(location.distance > 1609.34)))
    {
      return;
    }
    this.postMessage(this, DetectionEvent.GEOFENCE_END_ORBIT, null);
  }


  /*
   * if outside-geofence is detected for at least 3.0 minutes,
   * end the geofence session.
   */
  @Override
  public final void onStateChange(boolean inside)
  {
    if (inside != false)
    {
      // Any inside report restarts the timing, so only an unbroken run of outside reports can end
      // the session.
      this.outsideSince = 0L;
    } else
    {
      long nowMillis = TimeUtils.getTimeMillis();

      if (this.outsideSince == 0L)
      {
        // The first outside report only starts the clock, so at least two outside reports are
        // needed before the session can end.
        this.outsideSince = nowMillis;
      } else
      {
        long outsideTime = nowMillis - this.outsideSince;

        // Example: outside at 0 sets outsideSince to 0's time; a second outside report 200000ms
        // later gives 200000 >= 180000 and posts GEOFENCE_END.
        if (outsideTime >= 180000L)
        {
          this.postMessage(this, DetectionEvent.GEOFENCE_END, null);
        }
      }
    }
  }


  /*
   * when geofence exit is enabled:
   * - register self with the service's listener queues
   * - start the geofence service
   * - set the consumer
   */
  @Override
  protected final void onEventEnabled(DetectionFeature sender, DetectionEvent event, Object data)
  {
    switch (event)
    {
      case GEOFENCE_START:

        GeofenceService serviceState = this.serviceState;

        if (serviceState != null)
        {
          // Clears any outside period left from an earlier session so it does not count toward the
          // 3 minutes.
          this.outsideSince = 0L;

          Queue egressListeners = serviceState.egressListeners;
          if (egressListeners != null)
          {
            // Each queue is locked on its own monitor, the same object used when removing this
            // listener.
            synchronized (egressListeners)
            {
              ListUtils.add(egressListeners, this);
            }
          }
          Queue ingressListeners = serviceState.ingressListeners;
          if (ingressListeners != null)
          {
            synchronized (ingressListeners)
            {
              ListUtils.add(ingressListeners, this);
            }
          }
          Queue bestLocationListeners = serviceState.bestLocationListeners;
          if (bestLocationListeners != null)
          {
            synchronized (bestLocationListeners)
            {
              ListUtils.add(bestLocationListeners, this);
            }
          }
          Queue stateListeners = serviceState.stateListeners;
          if (stateListeners != null)
          {
            synchronized (stateListeners)
            {
              ListUtils.add(stateListeners, this);
            }
          }
          // Listeners are added before the start, so callbacks that follow the start reach this
          // object.
          serviceState.start((Map<String, Object>) null);
          // The consumer is set after the start; egress or ingress callbacks arriving before this
          // see a null consumer and are not forwarded.
          this.setConsumer(sender, event);
        }
        break;
    }
  }


  /*
   * when geofence exit is disabled:
   * - unregister self from the service's listener queues
   * - stop the geofence service
   * - remove the consumer
   * - notify the sender
   */
  @Override
  protected final void onEventDisabled(DetectionFeature sender, DetectionEvent event, Object data)
  {
    switch (event)
    {
      case GEOFENCE_END:
      // Both end events run the same teardown.
      case GEOFENCE_END_ORBIT:

        GeofenceService serviceState = this.serviceState;

        if (serviceState != null)
        {
          Queue egressListeners = serviceState.egressListeners;
          if (egressListeners != null)
          {
            synchronized (egressListeners)
            {
              ListUtils.remove(egressListeners, this);
            }
          }
          Queue ingressListeners = serviceState.ingressListeners;
          if (ingressListeners != null)
          {
            synchronized (ingressListeners)
            {
              ListUtils.remove(ingressListeners, this);
            }
          }
          Queue bestLocationListeners = serviceState.bestLocationListeners;
          if (bestLocationListeners != null)
          {
            synchronized (bestLocationListeners)
            {
              ListUtils.remove(bestLocationListeners, this);
            }
          }
          Queue stateListeners = serviceState.stateListeners;
          if (stateListeners != null)
          {
            synchronized (stateListeners)
            {
              ListUtils.remove(stateListeners, this);
            }
          }
          serviceState.stop(null);
          this.setConsumer(null, null);
          // The sender is notified with the same event that ended the session and no data.
          sender.postMessage(sender, event, null);
        }
        break;
    }
  }
}
