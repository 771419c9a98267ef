package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.lib.core.ActivityRecognizer;

import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

    public static class ChangeReceiver extends DraradexActivityRecognitionReceiver {
        @Override
        protected void onDetectedActivities(Context context, DraradexDetectedActivities activities) {
        }
    }

    static final int STILL = 0, WALKING = 1, HOLDING = 2;
    final Random random = new Random(7);

    float[] sample(int stream, double t) {
        switch (stream) {
            case WALKING:
                return new float[] { (float) (0.05 * random.nextGaussian()), (float) (0.05 * random.nextGaussian()),
                        (float) (9.81 + 3 * Math.sin(2 * Math.PI * 2 * t) + 0.05 * random.nextGaussian()) };
            case HOLDING:
                return new float[] { (float) (0.15 * Math.sin(2 * Math.PI * 8 * t) + 0.03 * random.nextGaussian()),
                        (float) (6.9 + 0.15 * Math.sin(2 * Math.PI * 8 * t + 1) + 0.03 * random.nextGaussian()),
                        (float) (6.9 + 0.15 * Math.sin(2 * Math.PI * 8 * t + 2) + 0.03 * random.nextGaussian()) };
            default:
                return new float[] { (float) (0.02 * random.nextGaussian()), (float) (0.02 * random.nextGaussian()),
                        (float) (9.81 + 0.02 * random.nextGaussian()) };
        }
    }

    /** Sends 50 Hz accelerometer samples of the stream for the given time, advancing the clock and alarms. */
    void feed(EngineTestSupport host, int stream, long millis) {
        SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (long t = 0; t < millis; t += 20) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(sample(stream, t / 1000.0)).setTimestamp(System.nanoTime()).build());
            host.advance(20);
        }
    }

    static void waitForModel() throws InterruptedException {
        for (int i = 0; i < 500 && ActivityRecognizer.getInstance().readyState.get() == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void changeReceiverHearsStillThenWalking() throws Exception {
        EngineTestSupport host = new EngineTestSupport().withAccelerometer();
        LocationEngineService service = host.start();
        assertEquals(200, service.resumeClient(EngineTestSupport.client(ChangeReceiver.class)).code);
        host.idle();
        waitForModel();
        SensorManager sm = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        System.out.println("DBG listeners=" + shadowOf(sm).getListeners() + " ready=" + ActivityRecognizer.getInstance().readyState + " count=" + ActivityRecognizer.getInstance().getModelCount()
            + " ads=" + com.draradex.locationengine.lib.data.ActivityDataService.instance + " as=" + com.draradex.locationengine.lib.locationEngine.serviceStates.ActivityService.instance);
        feed(host, STILL, 20000);
        System.out.println("DBG listeners=" + shadowOf(sm).getListeners());
        List<Intent> still = host.broadcastsTo(ChangeReceiver.class);
        for (Intent i : still) System.out.println("S " + DraradexDetectedActivities.fromIntent(i));
        feed(host, WALKING, 20000);
        List<Intent> sent = host.broadcastsTo(ChangeReceiver.class);
        for (Intent i : sent) System.out.println("W " + DraradexDetectedActivities.fromIntent(i));
        assertTrue(sent.size() > still.size());
        host.destroy();
    }
}
