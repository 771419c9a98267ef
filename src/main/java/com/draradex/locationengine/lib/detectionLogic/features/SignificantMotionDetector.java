/*
 * Connects the significant-motion data service to the detection event framework. A true
 * CHECK_SIGNIFICANT_MOTION enable takes this detector off the service's motion listeners, puts it
 * on the timeout listeners and makes the requester the consumer; a false disable undoes that. A
 * true wake-up enable queues this detector on the service's wake-up queue and starts the service
 * only when it heads that queue. Service callbacks then reach the consumer: motion updates pass
 * the detected flag, wake-ups notify with no data, and timeouts are reposted as events. Once
 * onRelease clears dataManager, every handler does nothing.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionFeature;
import com.draradex.locationengine.lib.machineLearning.FeatureExtractor;
import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.util.ListUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Uses the {@link SignificantMotionDataService} as input to detect
 * significant motion.
 *
 */
public final class SignificantMotionDetector extends DetectionFeature
implements SignificantMotionDataService.SignificantMotionListener,
SignificantMotionDataService.SignificantMotionTimeoutListener,
SignificantMotionDataService.WakeUpListener {
    /**
     * The data manager.
     */
    SignificantMotionDataService dataManager = SignificantMotionDataService.getInstance();
    
    /**
     * The current motion level.
     */
    double motionLevel;
    
    /**
     * If this flag is <code>true</code> - then motion has been detected.
     */
    boolean motionDetected;
    
    /**
     * Overridden to release resources.
     */
    @Override
    protected final void onRelease() {
        // Reading the field into a local means the null check and the calls below act on the same
        // reference.
        final SignificantMotionDataService dataManager = this.dataManager;
        if (dataManager != null) {        
            dataManager.addMotionListener(this);
            dataManager.addWakeUpListener(this);
            dataManager.removeTimeoutListener(this);
            // Each handler tests dataManager for null, so clearing it here turns all later enable,
            // disable and timeout events into no-ops.
            this.dataManager = null;
        }
    }
    
    @Override
    protected final void onEventEnabled(final DetectionFeature source, final DetectionEvent type, final Object message) {
        // Each case casts message to Boolean, so message must be a non-null Boolean; a null throws
        // NullPointerException on unboxing and another type throws ClassCastException.
        switch (type) {
        case CHECK_SIGNIFICANT_MOTION: {
            final SignificantMotionDataService dataManager = this.dataManager;
            if (dataManager != null) {
                /*
                 * set the endpoint consumer flag
                 */
                if ((Boolean) message) {
                    /*
                     * really remove this from the listeners
                     */
                    motionDetected = false;
                    // Both readings are cleared before the consumer is set, so the level and flag
                    // stay at 0.0 and false until an update arrives through onMotionUpdate.
                    motionLevel = 0.0;
                    dataManager.removeMotionListener(this);
                    dataManager.addTimeoutListener(this);
                    setConsumer(source, type);
                }
            }
            break;
        }
        case CHECK_SIGNIFICANT_MOTION_WAKEUP: {
            final SignificantMotionDataService dataManager = this.dataManager;
            // The null check comes first, so the Boolean cast of message only runs while the
            // service is still held.
            if (( dataManager != null ) && (Boolean) message) {
                final Queue<SignificantMotionDataService.WakeUpListener> wakeListeners =
                    dataManager.wakeUpListeners;
                if (wakeListeners != null) {
                    // The service's own queue is locked so that the add, the head test
                    // and the send happen as one step against other threads that lock it.
                    synchronized (wakeListeners) {
                        // The wake-up event is sent only when this detector was added and is
                        // at the head of the queue.
                        if (
                            ListUtils.add(wakeListeners, this)
                            &&
                            (wakeListeners.peek() == this)                            
                        ) {
                            final Map<String, Object> data = new HashMap<String, Object>(1);
                            data.put("type","significantMotionWakeUp");
                            // The single-entry map tells the service which request started it; a
                            // detector that was not added or is not at the head of the queue skips
                            // this call.
                            dataManager.start(data);
                        }
                    }
                }
                // The requester becomes the consumer even when the service was not started, so a
                // later onWakeUp still reaches it.
                setConsumer(source, type);
            }
            break;
        }
        default:
            break;
        }
    }
    
    @Override
    protected final void onEventDisabled(final DetectionFeature source, final DetectionEvent type, final Object message) {
        switch (type) {
        case CHECK_SIGNIFICANT_MOTION: {
            final SignificantMotionDataService dataManager = this.dataManager;
            // A disable only takes effect when message is false; a true message leaves the
            // listeners and the consumer as they are.
            if (dataManager != null) {
                /*
                 * clear the flag
                 */
                if (!((Boolean) message)) {                
                    dataManager.addMotionListener(this);
                    dataManager.removeTimeoutListener(this);
                    setConsumer(null, null);
                }
            }
            break;
        }
        case CHECK_SIGNIFICANT_MOTION_WAKEUP: {
            final SignificantMotionDataService dataManager = this.dataManager;
            if (dataManager != null) {
                /*
                 * clear the endpoint consumer flag
                 */
                if (!((Boolean) message)) {
                    dataManager.addWakeUpListener(this);
                    setConsumer(null, null);
                }
            }
            break;
        }
        // Unlike the other cases, this one reads no message, so it acts whatever the payload is.
        case SIGNIFICANT_MOTION_TIMEOUT: {
            final SignificantMotionDataService dataManager = this.dataManager;
            if (dataManager != null) {
                dataManager.addMotionListener(this);
                dataManager.removeTimeoutListener(this);
                // The consumer is cleared before the timeout is forwarded to the source, so this
                // detector sends no more updates to that source.
                setConsumer(null, null);
                /*
                 * send the message to my listeners
                 */
                source.postMessage(source, type, null);
            }
            break;
        }
        default:
            break;
        }
    }
    
    @Override
    public final void onMotionUpdate(final SensorSampleList list, final boolean motionDetected) {
        final FeatureExtractor extractor = new FeatureExtractor(list);
        // The level is recomputed from each new sample list; the consumer is told only the
        // detected flag below, not this level.
        motionLevel = extractor.getFeature(6);
        this.motionDetected = motionDetected;
        notifyConsumerWith(this.motionDetected);
    }
    
    @Override
    public final void onSignificantMotionTimeout() {
        // The timeout is posted as an event rather than handled here, and onEventDisabled has a
        // case for this event type that restores the motion listener and forwards the timeout.
        postMessage(this, DetectionEvent.SIGNIFICANT_MOTION_TIMEOUT, null);
    }
    
    @Override
    public final void onWakeUp() {
        // No payload is sent: a wake-up carries no data of its own.
        notifyConsumer();
    }
}
