/*
 * Robolectric tests that start the location engine service through EngineTestSupport, register
 * receiver classes for activity changes, activity updates or device holding, feed synthetic
 * accelerometer streams, and check what those receivers parse from the broadcasts. Most tests
 * follow the same order: startWithAccelerometer moves the clock on and starts the service, a
 * request registers the receiver, countRecognitions hooks a counter into ActivityService and waits
 * for the model, feed sends samples until the counter has grown, and deliver replays the sent
 * intents through the receiver. The static received list and runs counter are shared by all tests
 * in the class. Three tests check the shipped models, the pair-model scoring and the receivers'
 * parsing without starting the service.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.crypto.CipherUtil;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.util.AndroidJsonModelLoader;
import com.draradex.locationengine.lib.core.ActivityRecognizer;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.json.JsonModelLoader;
import com.draradex.locationengine.lib.locationEngine.serviceStates.ActivityService;
import com.draradex.locationengine.lib.machineLearning.FeatureExtractor;
import com.draradex.locationengine.lib.machineLearning.GreedyPairModel;
import com.draradex.locationengine.lib.machineLearning.LogisticModel;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.models.data.SensorSampleList;
import com.draradex.locationengine.lib.util.ModelLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The activity jobs fed with accelerometer samples. The engine times samples and recognition
 * windows with System.currentTimeMillis/nanoTime, which Robolectric puts on its clock (the one the
 * alarms follow) only in instrumented classes: hence the engine's package is instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.draradex.locationengine")
public class ActivityJobsTest {

    /**
     * Receivers are created by reflection in deliver, so they cannot report to an instance field;
     * this static list is shared by all three receiver classes. deliver and
     * receiversSkipWhatTheyCannotParse clear it before use.
     */
    static final List<Object> received = new ArrayList<>();

    /**
     * The base class parses the intent and calls this hook only when it got activities, as
     * receiversSkipWhatTheyCannotParse checks.
     */
    public static class ChangeReceiver extends DraradexActivityRecognitionReceiver {
        @Override
        protected void onDetectedActivities(Context context, DraradexDetectedActivities activities) {
            received.add(activities);
        }
    }

    /**
     * A separate class so that update broadcasts and change broadcasts can be told apart by
     * component class name in broadcastsTo.
     */
    public static class UpdateReceiver extends ChangeReceiver {
    }

    public static class HoldingReceiver extends DraradexDeviceHoldingReceiver {
        @Override
        protected void onDeviceHolding(Context context, DraradexDeviceHolding holding) {
            received.add(holding);
        }
    }

    /**
     * Stream ids for sample, also used as indexes into the expected array of the model test, so
     * STILL, WALKING and HOLDING must stay 0, 1 and 2.
     */
    static final int STILL = 0, WALKING = 1, HOLDING = 2;
    /**
     * Static, so it keeps growing across the tests of one run; startWithAccelerometer multiplies
     * it by ten minutes.
     */
    static int runs;
    /**
     * Fixed seed, so the noise added by sample is the same in every run and the thresholds and
     * confidences checked below are repeatable.
     */
    final Random random = new Random(7);
    /**
     * Incremented by the ActivityService listener that countRecognitions adds; feed reads it to
     * decide when to stop.
     */
    final AtomicInteger recognitions = new AtomicInteger();

    /** The model author's streams (m/s^2, t in s). */
    double[] sample(int stream, double t) {
        // Walking swings z by ±3 around 9.81 at 2 Hz, widening the spread of |a|. Holding splits
        // gravity as about 6.9 on y and z (√(2·6.9²) ≈ 9.76) with a 0.15 tremor at 8 Hz, so mean z
        // is near 6.9. Still keeps gravity on z with 0.02 noise.
        switch (stream) {
            case WALKING:
                return new double[] { 0.05 * random.nextGaussian(), 0.05 * random.nextGaussian(),
                        9.81 + 3 * Math.sin(2 * Math.PI * 2 * t) + 0.05 * random.nextGaussian() };
            case HOLDING:
                return new double[] { 0.15 * Math.sin(2 * Math.PI * 8 * t) + 0.03 * random.nextGaussian(),
                        6.9 + 0.15 * Math.sin(2 * Math.PI * 8 * t + 1) + 0.03 * random.nextGaussian(),
                        6.9 + 0.15 * Math.sin(2 * Math.PI * 8 * t + 2) + 0.03 * random.nextGaussian() };
            default:
                return new double[] { 0.02 * random.nextGaussian(), 0.02 * random.nextGaussian(), 9.81 + 0.02 * random.nextGaussian() };
        }
    }

    EngineTestSupport startWithAccelerometer() {
        // The accelerometer is added before start so the sensor exists when the service is
        // created. Because runs is incremented first, the first test idles 10 minutes before
        // starting, the second 20 and the third 30.
        EngineTestSupport host = new EngineTestSupport().withAccelerometer();
        // The recognizer is a process singleton smoothing by exp(-dt/5 s), and each test's clock
        // starts anew: ten minutes on from the last test, its results weigh nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10L * ++runs));
        host.start();
        return host;
    }

    /** Counts recognitions (ActivityService exists once a receiver is added); waits for the model, loaded on its own thread. */
    void countRecognitions(EngineTestSupport host) throws InterruptedException {
        // Runs the queued work of the receiver request, which creates ActivityService.instance;
        // the listener is added only after that.
        host.idle();
        // Each call adds a new listener. updatesResumeAfterStationaryWhenGeofencesWereRemoved
        // calls this a second time because the engine's stop dropped the first listener.
        ActivityService.instance.activityListeners.add((ActivityService.ActivityListener) activities -> recognitions.incrementAndGet());
        // Polls for at most 500 × 10 ms = 5 s while readyState is 0. If the model is still not
        // ready, it returns without failing and feed's own 30 s cap bounds the wait.
        for (int i = 0; i < 500 && ActivityRecognizer.getInstance().readyState.get() == 0; i++) {
            Thread.sleep(10);
        }
    }

    /** Sends 50 Hz samples of the stream until the engine has recognized {@code windows} more times (at most 30 s). */
    void feed(EngineTestSupport host, int stream, int windows) {
        SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The target is relative to the current count, so recognitions from earlier feeds do not
        // count toward this call.
        int target = recognitions.get() + windows;
        // t is the stream's own time in ms, starting from zero on every call. The loop stops at
        // the target or after 1500 samples (30 s at 20 ms).
        for (long t = 0; recognitions.get() < target && t < 30_000; t += 20) {
            double[] v = sample(stream, t / 1000.0);
            // The event timestamp is uptime in nanoseconds, on the same Robolectric clock that
            // advance moves.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] { (float) v[0], (float) v[1], (float) v[2] })
                    .setTimestamp(SystemClock.uptimeMillis() * 1_000_000L).build());
            // advance moves the clock 20 ms and runs due messages and alarms; this is where a
            // recognition window can close and the counter grow.
            host.advance(20);
        }
    }

    /** Delivers what was sent to the receiver class (Robolectric does not) and returns what it parsed. */
    static <T> List<T> deliver(EngineTestSupport host, Class<? extends BroadcastReceiver> receiverClass) throws Exception {
        // broadcastsTo returns every intent sent to the class since the service started, so the
        // result covers the whole test, not only the last feed.
        received.clear();
        for (Intent intent : host.broadcastsTo(receiverClass)) {
            // A fresh receiver is built for each intent through the public no-argument constructor
            // of the nested static class. Its onReceive parses the extras and calls the overridden
            // hook.
            receiverClass.getDeclaredConstructor().newInstance().onReceive(host.app, intent);
        }
        // Copies the shared list so a later clear does not change the caller's result. The cast is
        // unchecked, so T must match what the receiver adds.
        return new ArrayList<>((List<T>) (List<?>) received);
    }

    static DraradexDetectedActivity dominant(DraradexDetectedActivities activities) {
        return activities.getMostProbableActivity();
    }

    @Test
    public void changeReceiverHearsStillThenOnFoot() throws Exception {
        EngineTestSupport host = startWithAccelerometer();
        // 200 is the success code the service returns in the status.
        assertEquals(200, host.service.requestActivityChanges(EngineTestSupport.client(ChangeReceiver.class)).code);
        countRecognitions(host);
        // Two still windows and one walking window give only two change broadcasts, because the
        // change receiver hears a report only when the dominant activity differs.
        feed(host, STILL, 2);
        feed(host, WALKING, 1);
        List<DraradexDetectedActivities> got = deliver(host, ChangeReceiver.class);
        assertEquals(2, got.size());
        assertEquals(DraradexDetectedActivityEnum.STILL, dominant(got.get(0)).getDetectedActivity());
        // walking is reported as ON_FOOT; ~8.2 s after the last still window it weighs 1 - exp(-8.2/5)
        assertEquals(DraradexDetectedActivityEnum.ON_FOOT, dominant(got.get(1)).getDetectedActivity());
        // 1 − exp(−8.2/5) = 1 − exp(−1.64) ≈ 1 − 0.194 = 0.806, within 0.02 of 0.81.
        assertEquals(0.81, dominant(got.get(1)).getConfidence(), 0.02);
        host.destroy();
    }

    @Test
    public void updateReceiverHearsEveryRecognition() throws Exception {
        EngineTestSupport host = startWithAccelerometer();
        assertEquals(200, host.service.requestActivityUpdates(EngineTestSupport.client(UpdateReceiver.class)).code);
        countRecognitions(host);
        // The update receiver hears every recognition, so three still windows give three
        // broadcasts even though the activity never changes.
        feed(host, STILL, 3);
        List<DraradexDetectedActivities> got = deliver(host, UpdateReceiver.class);
        assertEquals(3, got.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(DraradexDetectedActivityEnum.STILL, dominant(got.get(i)).getDetectedActivity());
            // Confidence is 1.0 because the gap before this test leaves earlier results at a
            // weight of at most exp(−600/5), far below 0.001.
            assertEquals(1.0, dominant(got.get(i)).getConfidence(), 0.001);
            // Timestamps must strictly increase from one broadcast to the next.
            assertTrue(i == 0 || dominant(got.get(i)).getTimestamp() > dominant(got.get(i - 1)).getTimestamp());
        }
        host.destroy();
    }

    @Test
    public void holdingReceiverHearsEachFlip() throws Exception {
        EngineTestSupport host = startWithAccelerometer();
        assertEquals(200, host.service.requestDeviceHolding(EngineTestSupport.client(HoldingReceiver.class)).code);
        countRecognitions(host);
        // The holding receiver hears only flips: five windows (still, still, holding, holding,
        // still) give three broadcasts.
        feed(host, STILL, 2);
        feed(host, HOLDING, 2);
        feed(host, STILL, 1);
        List<DraradexDeviceHolding> got = deliver(host, HoldingReceiver.class);
        assertEquals(3, got.size());
        assertFalse(got.get(0).isHolding());
        assertTrue(got.get(1).isHolding());
        // A holding broadcast carries its activities, with TILTING dominant.
        assertEquals(DraradexDetectedActivityEnum.TILTING, dominant(got.get(1).getDetectedActivities()).getDetectedActivity());
        assertFalse(got.get(2).isHolding());
        host.destroy();
    }

    @Test
    public void afterRemoveNothingArrivesAndTheSensorStops() throws Exception {
        EngineTestSupport host = startWithAccelerometer();
        Class<?>[] receivers = { ChangeReceiver.class, UpdateReceiver.class, HoldingReceiver.class };
        host.service.requestActivityChanges(EngineTestSupport.client(ChangeReceiver.class));
        host.service.requestActivityUpdates(EngineTestSupport.client(UpdateReceiver.class));
        host.service.requestDeviceHolding(EngineTestSupport.client(HoldingReceiver.class));
        countRecognitions(host);
        // One still window must reach all three receivers, including the change receiver's first
        // report.
        feed(host, STILL, 1);
        for (Class<?> receiver : receivers) {
            assertEquals(1, host.broadcastsTo(receiver).size());
        }
        assertEquals(200, host.service.removeActivityChanges(EngineTestSupport.client(ChangeReceiver.class)).code);
        assertEquals(200, host.service.removeActivityUpdates(EngineTestSupport.client(UpdateReceiver.class)).code);
        assertEquals(200, host.service.removeDeviceHolding(EngineTestSupport.client(HoldingReceiver.class)).code);
        // Lets the queued removals run before any more samples are sent.
        host.idle();
        feed(host, WALKING, 1);
        feed(host, HOLDING, 1);
        // The counts stay at 1: walking and holding windows after the removals broadcast nothing.
        for (Class<?> receiver : receivers) {
            assertEquals(1, host.broadcastsTo(receiver).size());
        }
        SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // With no receiver left, no listener remains registered on the accelerometer.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        host.destroy();
    }

    /**
     * Ten minutes still end the activity (ActivityTermination) and stationary detection runs; with
     * no significant-motion sensor its check starts a minute later and walking ends it. The geofence
     * controller's stationary detector, removed before, shares the pools of the activity one.
     */
    @Test
    public void updatesResumeAfterStationaryWhenGeofencesWereRemoved() throws Exception {
        EngineTestSupport host = startWithAccelerometer();
        Client geofences = EngineTestSupport.client(GeofenceJobsTest.EventReceiver.class);
        host.service.requestActivityUpdates(EngineTestSupport.client(UpdateReceiver.class));
        assertEquals(200, host.service.addGeofence("home", 37.772, -122.42, 100, geofences).code);
        countRecognitions(host);
        assertEquals(200, host.service.removeGeofences(geofences).code);
        host.idle();
        feed(host, STILL, 1);
        // 600 000 ms is the ten minutes of stillness that end the activity; the next still window
        // then starts stationary detection.
        host.advance(600_000);
        feed(host, STILL, 1);
        // The broadcast count at the start of stationary detection, the baseline for the final
        // check.
        int stationary = host.broadcastsTo(UpdateReceiver.class).size();
        SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // Stationary detection has released the accelerometer.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        countRecognitions(host); // the stop at ACTIVITY_END dropped the counter
        // 61 s passes the one-minute delay before the motion check starts, so the walking samples
        // below can end it.
        host.advance(61_000);
        feed(host, WALKING, 2);
        // Exactly two more broadcasts: the two walking windows after recognition resumed.
        assertEquals(stationary + 2, host.broadcastsTo(UpdateReceiver.class).size());
        host.destroy();
    }

    /** Walking vs the others by the spread of |a| (feature 6) above ~0.9; holding vs still by the mean z (feature 2) below ~8.5. */
    @Test
    public void shippedModelsScoreTheStreamsAsTheirJsonSays() throws Exception {
        // Installs the Android loader only when none is set, keeping one that an earlier test
        // installed.
        if (JsonModelLoader.instance == null) {
            JsonModelLoader.instance = new AndroidJsonModelLoader();
        }
        // Expected top id for each stream, indexed by STILL, WALKING and HOLDING.
        int[] expected = { 6, 3, 7 };
        for (String resource : new String[] { "/model/armao.dat", "/model/arm.dat" }) {
            // as ModelLoader reads them: hex IV + AES/CBC ciphertext of the JSON
            String hex = new Scanner(getClass().getResourceAsStream(resource), "UTF-8").useDelimiter("\\A").next();
            // Decrypts with a key derived from a fixed string and parses the resulting JSON into a
            // pair model.
            GreedyPairModel model = JsonModelLoader.instance.parseModel(CipherUtil.decrypt(hex, CipherUtil.deriveKey("YOUR_MODEL_KEY__")));
            // Both models use 3 s windows, matching the window built below.
            assertEquals(3000, model.windowMs);
            for (int stream = STILL; stream <= HOLDING; stream++) {
                // one 3 s window as MotionDataService passes it: a sample every 59 ms
                SensorSampleList window = new SensorSampleList();
                // t runs 0, 59, …, 2950, which gives 51 samples; their timestamps are offset by 1
                // 000 000.
                for (long t = 0; t <= 3000; t += 59) {
                    double[] v = sample(stream, t / 1000.0);
                    window.addSample(new SensorSample(1_000_000 + t, (float) v[0], (float) v[1], (float) v[2]));
                }
                FeatureExtractor features = new FeatureExtractor(window, null);
                // Each threshold must pick out exactly its own stream. For walking, |a| ≈ z, whose
                // ±3 sine has a spread near 3/√2 ≈ 2.1, above 0.9. For holding, mean z ≈ 6.9,
                // below 8.5.
                assertEquals(stream == WALKING, features.getFeature(6) > 0.9);
                assertEquals(stream == HOLDING, features.getFeature(2) < 8.5);
                Map<Integer, Double> scores = model.predict(features, 1.0);
                // The highest-scoring id must be the expected one, with a score above 0.95.
                Map.Entry<Integer, Double> best = Collections.max(scores.entrySet(), Map.Entry.comparingByValue());
                assertEquals(resource + " stream " + stream, expected[stream], (int) best.getKey());
                assertTrue(best.getValue() > 0.95);
            }
        }
    }

    /** Each shipped model is loaded on its own; a star of pairs scores every leaf, and no pairs score nothing. */
    @Test
    public void eachModelLoadsApartAndPairModelsScoreEveryId() {
        if (JsonModelLoader.instance == null) {
            JsonModelLoader.instance = new AndroidJsonModelLoader();
        }
        // The two accessors must return different objects, so each model is loaded separately.
        assertNotSame(ModelLoader.getInstance().getArmModel(), ModelLoader.getInstance().getArmaoModel());
        List<LogisticModel> star = new ArrayList<>();
        // Three LogisticModel instances that differ only in the leaf argument (2, 3 and 4), with
        // empty int and double arrays. Because of the empty arrays, predict is given null
        // features.
        for (int leaf = 2; leaf <= 4; leaf++) {
            star.add(new LogisticModel(0, 0, 1, leaf, -5, new int[0], new double[0]));
        }
        Map<Integer, Double> scores = new GreedyPairModel(0, 0, star).predict(null, 1.0);
        // Scores come back for ids 1 through 4, the shared id plus each leaf, and they sum to 1.
        assertEquals(Set.of(1, 2, 3, 4), scores.keySet());
        assertEquals(1.0, scores.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
        // An empty pair list gives an empty map rather than an error.
        assertTrue(new GreedyPairModel(0, 0, new ArrayList()).predict(null, 1.0).isEmpty());
    }

    @Test
    public void receiversSkipWhatTheyCannotParse() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle unknownType = new Bundle();
        // The change receiver skips type 2, as the empty result below checks.
        unknownType.putInt("type", 2);
        received.clear();
        // An intent with no extras at all is skipped too.
        new ChangeReceiver().onReceive(context, new Intent());
        new ChangeReceiver().onReceive(context, new Intent().putParcelableArrayListExtra("detectedActivities", new ArrayList<>(List.of(unknownType))));
        // An empty activity list with no holding flag gives no holding event.
        new HoldingReceiver().onReceive(context, new Intent().putParcelableArrayListExtra("detectedActivities", new ArrayList<Bundle>()));
        assertTrue(received.isEmpty());
        // the holding flag alone is enough; the activities are then absent
        new HoldingReceiver().onReceive(context, new Intent().putExtra("deviceHolding", true));
        assertEquals(1, received.size());
        assertTrue(((DraradexDeviceHolding) received.get(0)).isHolding());
        assertNull(((DraradexDeviceHolding) received.get(0)).getDetectedActivities());
    }

    /** The significant-motion check takes about one accelerometer sample per 59 ms, as the motion service does. */
    @Test
    public void significantMotionDownsamplesTheAccelerometer() throws Exception {
        EngineTestSupport host = startWithAccelerometer();
        List<Integer> windows = new ArrayList<>();
        // removeMotionListener adds the listener and starts the sensor (the names are swapped)
        SignificantMotionDataService.instance.removeMotionListener((window, active) -> windows.add(window.samples.size()));
        feed(host, STILL, 1); // 30 s at 50 Hz: no receiver, so no recognition ends it early
        // The listener must be called between 21 and 49 times over the 1500 samples; on failure,
        // windows.toString() shows each window's sample count.
        assertTrue(windows.toString(), windows.size() > 20 && windows.size() < 50);
        host.destroy();
    }
}
