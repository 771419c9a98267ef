/*
 * Significant-motion detection for playback. While enabled, it adds itself to the mock sensor
 * service's listener queue and passes each accelerometer sample to the base class's onAccelData.
 * Support depends on whether that sensor service has an accelerometer, and the wake-up hooks do
 * nothing.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.util.ListUtils;

import java.util.Queue;

/**
 * Significant motion service for playback: while enabled it judges the (mock) SensorDataService's
 * accelerometer samples, as the live service judges the real accelerometer. It has no wake-up
 * sensor.
 */
public final class MockSignificantMotionDataService extends SignificantMotionDataService
        implements SensorDataService.SensorSampleListener {

    /**
     * Taken from SensorDataService.getInstance when this object is built; it may be null, and
     * onRelease clears it.
     */
    SensorDataService sensors = SensorDataService.getInstance();

    @Override
    public void onAccelSample(SensorSample sample) {
        onAccelData(sample);
    }

    /**
     * Gyro samples are ignored; only accelerometer data is judged.
     */
    @Override
    public void onGyroSample(SensorSample sample) {
    }

    @Override
    protected boolean isSignificantMotionSupported() {
        SensorDataService sensors = this.sensors;
        return sensors != null && sensors.hasAccelerometer();
    }

    @Override
    protected boolean isWakeUpSupported() {
        return false;
    }

    @Override
    protected void enableSensor() {
        // sensorOn is worked out on the first enable and kept from then on unless it is set back
        // to null.
        if (sensorOn == null) {
            sensorOn = isSignificantMotionSupported();
        }

        SensorDataService sensors = this.sensors;
        // The service or its queue may be null, as after onRelease, and enabling then does
        // nothing.
        Queue sensorListeners = sensors != null ? sensors.sensorListeners : null;
        if (sensorOn && sensorListeners != null) {
            synchronized (sensorListeners) {
                // the first listener starts the sensor service
                if (ListUtils.add(sensorListeners, this) && sensorListeners.peek() == this) {
                    sensors.start();
                }
            }
        }
    }

    @Override
    protected void enableWakeUpSensor() {
    }

    @Override
    protected void disableSensor() {
        SensorDataService sensors = this.sensors;
        Queue sensorListeners = sensors != null ? sensors.sensorListeners : null;
        // Removing a listener that was never added returns false, so the sensor service is not
        // stopped on its account.
        if (sensorListeners != null) {
            synchronized (sensorListeners) {
                // the last listener stops the sensor service
                if (ListUtils.remove(sensorListeners, this) && sensorListeners.peek() == null) {
                    sensors.stop();
                }
            }
        }
    }

    @Override
    protected void disableWakeUpSensor() {
    }

    @Override
    protected void onRelease() {
        // Once sensors is null, later enable and disable calls find no queue, and
        // isSignificantMotionSupported returns false.
        sensors = null;
    }
}
