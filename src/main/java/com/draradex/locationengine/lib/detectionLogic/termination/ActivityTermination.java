package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.concurrent.ManagedService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.locationEngine.serviceStates.ActivityService;
import com.draradex.locationengine.lib.locationEngine.serviceStates.ActivityService.ActivityListener;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.models.data.ActivityType;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.Queue;
import java.util.TreeSet;

/*
 * termination feature that ends an activity session when it detects
 * nothing but 'still' or 'holding' activity for at least 10 minutes.
 */
public final class ActivityTermination extends DetectionFeature implements ActivityListener
{
  ActivityService serviceState;
  long stillSince;

  public ActivityTermination()
  {
    // All ActivityTermination instances share the single static ActivityService, which is created
    // the first time any of them is constructed.
    this.serviceState = (ActivityService.instance != null) ? ActivityService.instance : (ActivityService.instance = new ActivityService());
  }


  @Override
  public final void onActivityChanged(TreeSet<ActivityData> activities)
  {
    DetectionFeature consumer = this.consumer;

    if (consumer != null)
    {
      ActivityData activityData = null;

      if (activities != null)
      {
        int size = activities.size();
        if (size > 0)
        {
          // Only the first element in the TreeSet's ordering decides still or not, but the whole
          // set is still forwarded to the consumer.
          activityData = activities.first();
        }
      }

      if (activityData != null)
      {
        // Every non-empty update is forwarded, whether or not it counts toward termination.
        consumer.postMessage(this, DetectionEvent.ACTIVITY_DATA_UPDATE, activities);

        ActivityType activity = activityData.activity;

        boolean stillActivity = false;

        //
        // determine if the activity is 'still' or 'holding'
        //

        if ((activity == ActivityType.STILL)||(activity == ActivityType.HOLDING))
        {
          stillActivity = true;
        }

        if (stillActivity)
        {
          long timeMillis = TimeUtils.getTimeMillis();

          // A value of 0 means no still run is in progress. The first still update only starts the
          // clock, so ACTIVITY_END needs a later still update at least 600000 ms (10 min) after
          // it.
          if (this.stillSince == 0L)
          {
            this.stillSince = timeMillis;
          } else
          {
            long stillTime = timeMillis - this.stillSince;

            if (stillTime >= 600000L)
            {
              // stillSince is not cleared here, so every further still update reposts ACTIVITY_END
              // until a non-still update or re-enable resets it.
              this.postMessage(this, DetectionEvent.ACTIVITY_END, null);
            }
          }
        } else
        {
          // Any other activity breaks the run, and the 10 minutes start over.
          this.stillSince = 0L;
        }
      }
    }
  }


  @Override
  protected final void onRelease()
  {
    ManagedService serviceState = this.serviceState;

    if (serviceState != null)
    {
      //
      // stop the activity service
      //

      serviceState.stop(null);
      this.serviceState = null;
    }
  }


  /*
   * when activity start detection is enabled:
   *
   * - register as a listener of the ActivityService
   * - start the ActivityService
   * - set the sender as the consumer
   */
  @Override
  protected final void onEventEnabled(DetectionFeature sender, DetectionEvent event, Object data)
  {
    switch (event)
    {
      case ACTIVITY_START:

        ActivityService serviceState = this.serviceState;
        if (serviceState != null)
        {
          // Cleared so that a still run from an earlier session cannot count toward this one.
          this.stillSince = 0L;

          Queue listeners = serviceState.activityListeners;
          if (listeners != null)
          {
            // The queue's own monitor is the lock, so any other code that changes activityListeners must
            // lock the same object.
            synchronized (listeners)
            {
              ListUtils.add(listeners, this);
            }
          }
          serviceState.start(null);
          // The consumer is set last. Until then, onActivityChanged drops every update.
          this.setConsumer(sender, event);
        }
        break;
    }
  }


  /*
   * when activity end is enabled:
   *
   * - unregister from the ActivityService
   * - stop the ActivityService
   * - remove any consumer
   * - notify the sender
   */
  @Override
  protected final void onEventDisabled(DetectionFeature sender, DetectionEvent event, Object data)
  {
    switch (event)
    {
      case ACTIVITY_END:

        ActivityService serviceState = this.serviceState;

        if (serviceState != null)
        {
          Queue listeners = serviceState.activityListeners;
          if (listeners != null)
          {
            synchronized (listeners)
            {
              ListUtils.remove(listeners, this);
            }
          }
          serviceState.stop(null);
          this.setConsumer(null, null);
          // The sender is both source and target, which confirms to it that the end was handled.
          sender.postMessage(sender, event, null);
        }
        break;
    }
  }
}
