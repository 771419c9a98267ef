/*
 * Turns windows of accelerometer samples, and gyroscope samples when useGyro is set, into smoothed
 * activity confidences. A message of type 0 sent to handler loads one of two models, chosen by
 * useGyro, and then sets readyState to 1; until then recognize returns null. Each recognize call
 * passes a FeatureExtractor to the model's predict and blends the resulting per-category
 * probabilities into activityEvents with an exponential time decay. It then renormalizes them into
 * recentActivities and returns a summary set that adds grouped parent entries. Loading and
 * recognizing both lock the recognizer, so the two never interleave.
 */
package com.draradex.locationengine.lib.core;

import com.draradex.locationengine.lib.concurrent.MessageHandler;
import com.draradex.locationengine.lib.machineLearning.FeatureExtractor;
import com.draradex.locationengine.lib.machineLearning.GreedyPairModel;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.models.data.ActivityType;
import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.util.ModelLoader;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityRecognizer {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    static final ActivityRecognizer instance = new ActivityRecognizer();

    public static ActivityRecognizer getInstance() {
        return instance;
    }

    private ActivityRecognizer() {
    }

    // 0 = waiting for the model, 1 = model loaded
    public AtomicInteger readyState = new AtomicInteger(0);

    /**
     * Set only by the load message; while it is null, recognize returns null and getWindowMs
     * returns 0.
     */
    GreedyPairModel model;

    /**
     * Latest sample timestamp used by a successful recognize call; it is 0 before the first one,
     * which gives previous estimates no weight.
     */
    long lastUpdateTime;

    /**
     * Smoothed estimate per ActivityType, with ActivityData values; entries are updated in place
     * and persist across calls until clearVehicleStates removes them.
     */
    Map activityEvents = new HashMap();

    /**
     * Picks the gyroscope model at load time, and in recognize also requires at least three
     * gyroscope samples.
     */
    public boolean useGyro;

    public ActivityHandler handler = new ActivityHandler(this);

    /**
     * Runs the model load for message type 0 and ignores every other message type.
     */
    public static final class ActivityHandler extends MessageHandler {

        ActivityRecognizer owner;

        ActivityHandler(ActivityRecognizer owner) {
            super("ActivityRecognitionHandler");
            this.owner = owner;
        }

        @Override
        protected final void handleMessage(int messageType, Object messageData) {

            ActivityRecognizer recognizer = owner;

            if (recognizer != null) {

                switch (messageType) {

                    // load the model
                    case 0: {
                        AtomicInteger r = recognizer.readyState;

                        // Held on the recognizer, as recognize is, so a later load never changes
                        // the model or the entries while recognize runs on another thread.
                        if (r != null) synchronized (recognizer) {

                            if (recognizer.useGyro) {
                                recognizer.model = ModelLoader.getInstance().getArmModel();
                            } else {
                                recognizer.model = ModelLoader.getInstance().getArmaoModel();
                            }

                            // Turns the in-vehicle categories off on the newly loaded model, so
                            // they stay off until a confident DRIVING result turns them on.
                            recognizer.clearVehicleStates();

                            // Set last, so recognize reports ready only once the model and the
                            // entries are in place.
                            r.set(1);

                        }

                        break;
                    }

                    default:
                        break;

                }

            }

        }

        @Override
        protected final void onClose() {
            // Dropping the owner makes any message handled after closing a no-op.
            owner = null;
        }

    }

    /**
     * Returns the model's window length in ms, or 0 until a model is loaded.
     */
    public final int getWindowMs() {

        if (model != null) {
            return model.windowMs;
        } else {
            return 0;
        }

    }

    /**
     * Turns off both in-vehicle categories and drops their smoothed entries. It renormalizes
     * only if an entry was actually removed; otherwise stored confidences are left as they are.
     */
    final void clearVehicleStates() {

        GreedyPairModel m = model;
        Map e = activityEvents;

        if (m != null && e != null) {
            m.deactivateCategory(ActivityType.IN_VEHICLE_HOLDING.code);
            m.deactivateCategory(ActivityType.IN_VEHICLE_STATIONARY.code);

            boolean removedHolding = e.remove(ActivityType.IN_VEHICLE_HOLDING) != null;
            boolean removedStationary = e.remove(ActivityType.IN_VEHICLE_STATIONARY) != null;

            if (removedHolding || removedStationary) {
                normalizeProbabilities();
            }

        }

    }

    /**
     * Rebuilt by each normalizeProbabilities call from activityEvents; recognize tests its first
     * element against the 0.8 threshold.
     */
    SortedSet recentActivities = new TreeSet();

    /**
     * Scales all stored confidences to sum to 1, truncates each to hundredths, then adds back the
     * truncation loss one hundredth at a time so the percentages reach 100. Example: 0.5, 0.3 and
     * 0.3 sum to 1.1; scaled they become 0.4545, 0.2727 and 0.2727, then truncate to 0.45, 0.27
     * and 0.27, a total of 99, so the first entry in set order gains 0.01.
     */
    private void normalizeProbabilities() {

        SortedSet activities = recentActivities;
        Map e = activityEvents;

        if (activities != null && e != null) {
            activities.clear();

            double sumOfProbabilities = 0;

            ActivityData activityData;

            for (ActivityType activity : (Set<ActivityType>) e.keySet()) {
                activityData = (ActivityData) e.get(activity);

                sumOfProbabilities += activityData.confidence;
            }

            // A zero sum gives factor 0, so every entry becomes 0.00 and the remainder loop hands
            // out all 100 hundredths.
            double factor = sumOfProbabilities > 0 ? 1 / sumOfProbabilities : 0;

            // Locale.US fixes the decimal separator to a point, so Double.valueOf can parse the
            // formatted text.
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

            df.applyPattern("0.00");
            df.setRoundingMode(RoundingMode.DOWN);

            int cumulativeProbability = 0; // integer
            double probability = 0;

            for (ActivityType activity : (Set<ActivityType>) e.keySet()) {

                activityData = (ActivityData) e.get(activity);

                probability = activityData.confidence * factor;

                // truncate to two decimal places
                probability = Double.valueOf(df.format(probability));

                activityData.confidence = probability;

                // Each product is rounded to whole hundredths before it is added.
                cumulativeProbability += Math.round(probability * 100);

                activities.add(activityData);

            }

            // Makes repeated passes over the set, adding 0.01 per entry until the difference is
            // used up; with an empty map the isEmpty check stops the loop.
            int displayDifference = 100 - cumulativeProbability;

            // spread the rounding remainder so the percentages add up to 100
            while (displayDifference > 0 && !activities.isEmpty()) {
                for (ActivityData data : (SortedSet<ActivityData>) activities) {

                    if (displayDifference > 0) {
                        --displayDifference;
                    } else {
                        break;
                    }

                    data.confidence += .01;
                }

            }

        }

    }

    /**
     * Returns null when no model is ready, when there are too few samples (under three
     * accelerometer samples, or under three gyroscope samples when useGyro), or when predict
     * yields nothing. Otherwise it returns summarizeActivities for the updated estimates.
     */
    public final synchronized TreeSet recognize(SensorSampleList accelerometer, SensorSampleList gyro) {

        AtomicInteger r = readyState;
        SortedSet activities = recentActivities;
        GreedyPairModel m = model;
        Map e = activityEvents;

        if (r != null && activities != null && m != null && e != null) {

            if (r.get() == 1 && accelerometer != null && accelerometer.samples.size() >= 3
                    && (!useGyro || gyro != null && gyro.samples.size() >= 3)) {

                // Reads the result of the previous call, so the in-vehicle switch below already
                // applies to the prediction made now.
                ActivityData highestConfidence = activities.size() > 0 ? (ActivityData) activities.first() : null;

                // Only a leading entry at 0.8 or more switches the in-vehicle categories.
                // Driving turns them on; walking, holding, still or shaking turns them off and
                // drops their entries.
                if (highestConfidence != null && highestConfidence.confidence >= 0.8) {

                    switch (highestConfidence.activity) {

                        case DRIVING: {
                            if (model != null) {
                                model.activateCategory(ActivityType.IN_VEHICLE_HOLDING.code);
                                model.activateCategory(ActivityType.IN_VEHICLE_STATIONARY.code);
                            }

                            break;
                        }

                        case WALKING:
                        case HOLDING:
                        case STILL:
                        case SHAKING:
                            clearVehicleStates();
                            break;

                        default:
                            break;
                    }

                }

                // if this is the first time through, past is zero
                long past = lastUpdateTime;
                // With a gyroscope, the newer of the two streams' last timestamps marks this
                // update.
                long now = useGyro ? Math.max(accelerometer.lastTimestamp(), gyro.lastTimestamp()) : accelerometer.lastTimestamp();

                FeatureExtractor fe = new FeatureExtractor(accelerometer, gyro);
                Map probabilities = m.predict(fe, 1.0);

                if (probabilities != null && probabilities.size() > 0) {

                    double deltaT;
                    double pastWeight = 0;
                    // Example: updates 5000 ms apart give pastWeight e^-1 ≈ 0.37 and currWeight ≈
                    // 0.63, so a stored 0.5 and a new 0.9 blend to about 0.75. The abs keeps the
                    // weight at most 1 even if timestamps go backwards.
                    if (past > 0) {

                        deltaT = Math.abs(past - now);

                        // weight of past predictions decays exponentially
                        // with a time constant of 5 seconds
                        double decayFactor = -(deltaT) / (5 * 1000d);

                        pastWeight = Math.exp(decayFactor);

                    }

                    double currWeight = 1 - pastWeight;
                    double currProb;

                    ActivityType activity;
                    Integer code;
                    ActivityData activityData;

                    // Iterates over a copied key array; each key is an Integer code mapped to a
                    // Double probability.
                    for (Object key : probabilities.keySet().toArray()) {
                        code = (Integer) key;
                        currProb = (Double) probabilities.get(code);
                        activity = ActivityType.fromCode(code);
                        activityData = (ActivityData) e.get(activity);

                        if (activityData == null) {
                            // A new category starts at currWeight times its probability, as if its
                            // past value were 0.
                            e.put(activity, new ActivityData(activity, currWeight * currProb, now));

                        } else {

                            activityData.timestamp = now;

                            activityData.confidence = pastWeight * activityData.confidence + currProb * currWeight;
                        }

                    }

                    lastUpdateTime = now;

                    // Normalizing rebuilds recentActivities, which summarizeActivities then reads.
                    normalizeProbabilities();

                    return summarizeActivities();

                }

            }

        }

        return null;

    }

    /**
     * Builds a new set from recentActivities. WALKING and RUNNING are also summed into an ON_FOOT
     * parent, and HOLDING gains a TILTING twin with equal confidence. IN_VEHICLE_STATIONARY is
     * folded into DRIVING instead of being listed, and DRIVING plus IN_VEHICLE_HOLDING are summed
     * into an IN_VEHICLE parent. Example: DRIVING 0.3, stationary 0.2 and in-vehicle holding 0.1
     * give DRIVING 0.5 and IN_VEHICLE 0.6.
     */
    private TreeSet summarizeActivities() {

        SortedSet activities = recentActivities;

        if (activities != null) {
            TreeSet summary = new TreeSet();
            ActivityData driving = null;
            ActivityData holding = null;
            ActivityData stationary = null;
            ActivityData onFoot = null;

            for (ActivityData current : (SortedSet<ActivityData>) activities) {

                switch (current.activity) {

                    case WALKING:
                    case RUNNING: {

                        // These are the stored objects themselves, so the next normalization also
                        // changes their confidence in a set returned earlier.
                        summary.add(current);

                        if (onFoot == null) {
                            onFoot = new ActivityData();
                            onFoot.activity = ActivityType.ON_FOOT;
                            onFoot.timestamp = current.timestamp;
                            onFoot.children = new TreeSet();
                        }

                        onFoot.confidence += current.confidence;

                        onFoot.children.add(current);

                        break;
                    }

                    case DRIVING:
                    case IN_VEHICLE_HOLDING:
                    case IN_VEHICLE_STATIONARY: {

                        if (current.activity == ActivityType.DRIVING) {
                            // Copied so that adding the stationary confidence below never changes
                            // the stored DRIVING entry.
                            driving = new ActivityData(current.activity, current.confidence, current.timestamp);

                        } else if (current.activity == ActivityType.IN_VEHICLE_HOLDING) {
                            holding = current;
                            summary.add(holding);

                        } else {
                            stationary = current;
                        }

                        break;
                    }

                    case HOLDING: {

                        summary.add(current);

                        // tilting
                        summary.add(new ActivityData(
                                ActivityType.TILTING,
                                current.confidence,
                                current.timestamp));

                        break;
                    }

                    default: {
                        summary.add(current);
                    }
                }

            }

            // Without a DRIVING entry, stationary alone creates one that starts at confidence 0.
            if (stationary != null) {

                if (driving == null) {
                    driving = new ActivityData();
                    driving.activity = ActivityType.DRIVING;
                    driving.timestamp = stationary.timestamp;
                }

                driving.confidence += stationary.confidence;

            }

            if (driving != null) {
                summary.add(driving);
            }

            // add in vehicle states if driving or holding
            // count driving + holding
            // add children
            if (driving != null || holding != null) {

                ActivityData inVehicle = new ActivityData();
                inVehicle.activity = ActivityType.IN_VEHICLE;
                inVehicle.children = new TreeSet();

                if (driving != null) {
                    inVehicle.confidence = driving.confidence;
                    inVehicle.timestamp = driving.timestamp;

                    inVehicle.children.add(driving);
                }

                if (holding != null) {
                    inVehicle.confidence += holding.confidence;
                    // When both entries exist, the holding entry's timestamp replaces the driving
                    // one.
                    inVehicle.timestamp = holding.timestamp;

                    inVehicle.children.add(holding);
                }

                summary.add(inVehicle);
            }

            if (onFoot != null) {
                summary.add(onFoot);
            }

            return summary;
        } else {
            return null;
        }

    }

}
