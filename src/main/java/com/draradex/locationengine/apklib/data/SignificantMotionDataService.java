/*
 * Provides two sensor paths for the base significant-motion service. The accelerometer path
 * registers AccelerometerListener at normal delay in enableSensor. It thins events through the
 * same slot scheme as the motion data and passes the chosen samples to onAccelData, whose override
 * advances the slot and counts downsampled samples. The wake-up path, on API 18 and later, arms
 * the one-shot significant-motion trigger in enableWakeUpSensor; SignificantMotionListener
 * forwards each trigger to the wake-up listener queue and re-arms it while triggerRequested is 1.
 * disableSensor and disableWakeUpSensor undo the two paths, and onRelease nulls the shared fields
 * so callbacks still arriving return early.
 */
package com.draradex.locationengine.apklib.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.draradex.locationengine.apklib.util.AccelerometerUtil;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignificantMotionDataService extends com.draradex.locationengine.lib.data.SignificantMotionDataService
{
	//	variables

	Context context;
	AccelerometerListener accelListener;
	/**
	 * Two separate listener objects: the accelerometer one is created in the constructor, the
	 * trigger one only on the first enableWakeUpSensor call.
	 */
	SignificantMotionListener triggerListener;

	int accelCount, accelDownsampledCount;
	long startTime;
	SensorSample lastAccel;
	Sensor significantMotionSensor;
	SensorManager sensorManager;
	/**
	 * 1 while the wake-up trigger is enabled and 0 once it is disabled. It is atomic so that
	 * writes from enable and disable are seen by the read in onTrigger.
	 */
	AtomicInteger triggerRequested = new AtomicInteger(0);

	boolean accelChanged;

	long minSampleInterval;
	long nextTime;

	//	constructor

	public SignificantMotionDataService(final Context context)
	{
		this.context = context;
		// The same slot as MotionDataService: about one forwarded sample per 59 ms.
		minSampleInterval = 59;

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		accelListener = new AccelerometerListener(this);
	}

	//	methods

	@Override
	public final void onAccelData(final SensorSample sample)
	{
		try
		{
			super.onAccelData(sample);
		}
		finally
		{
			// As in the motion service, the slot advances one interval per forwarded sample even
			// if the base handler throws. A reference mismatch with the not-yet-replaced lastAccel
			// marks the new sample as the one forwarded.
			nextTime += minSampleInterval;
			accelChanged = lastAccel == null ||
						   (sample != lastAccel);

			if (accelChanged)
				accelDownsampledCount++;
		}
	}

	@Override
	protected final boolean isWakeUpSupported()
	{
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null)
			return false;

		final Sensor significantMotionSensor = this.significantMotionSensor;
		// Wake-up needs API 18, where requestTriggerSensor exists, and a significant-motion
		// sensor. The manager must also still be present.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
			   significantMotionSensor != null;
	}

	@Override
	protected final boolean isSignificantMotionSupported()
	{
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null)
			return false;

		// Supported here means at least one accelerometer is listed, because the accelerometer is
		// what enableSensor registers.
		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		return sensors != null &&
			   sensors.size() > 0;
	}

	@Override
	protected final void onRelease()
	{
		context = null;

		// With triggerRequested null, enableWakeUpSensor and onTrigger both return early, so no
		// trigger is re-armed after release.
		if (triggerRequested != null)
		{
			triggerRequested = null;
		}

		if (accelListener != null)
		{
			accelListener.service = null;
			accelListener = null;
		}

		if (triggerListener != null)
		{
			triggerListener.service = null;
			triggerListener = null;
		}

		lastAccel = null;
		significantMotionSensor = null;
		sensorManager = null;
	}

	@Override
	protected final void enableSensor()
	{
		startTime = TimeUtils.getTimeMillis();

		// Resolved on the first enable and reused on later ones.
		if (sensorOn == null)
			sensorOn = isSignificantMotionSupported();

		if (sensorOn)
		{
			final SensorManager sensorManager = this.sensorManager;
			final AccelerometerListener accelListener = this.accelListener;

			// The && means registration is attempted only when both references are present. Slot
			// state is reset only when registration succeeds.
			if (((sensorManager != null) &
				 (accelListener != null)) &&
				sensorManager.registerListener(accelListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL))
			{
				nextTime = TimeUtils.getTimeMillis() + minSampleInterval;
				accelChanged = false;
				lastAccel = null;
				accelCount = 0;
				accelDownsampledCount = 0;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected final void enableWakeUpSensor()
	{
		//	triggerRequested marks whether the trigger should be re-requested

		final AtomicInteger triggerRequested = this.triggerRequested;
		final SensorManager sensorManager = this.sensorManager;
		final Sensor significantMotionSensor = this.significantMotionSensor;

		if ((triggerRequested != null) &&
			(sensorManager != null) &&
			(significantMotionSensor != null))
		{
			// Set before requesting, so a trigger that fires immediately sees 1 and re-arms.
			triggerRequested.set(1);

			// Reused across calls, so disableWakeUpSensor cancels with the same object that was
			// requested.
			if (triggerListener == null)
				triggerListener = new SignificantMotionListener(this);

			final SignificantMotionListener triggerListener = this.triggerListener;

			sensorManager.requestTriggerSensor(triggerListener, significantMotionSensor);
		}
	}

	@Override
	protected final void disableSensor()
	{
		final SensorManager sensorManager = this.sensorManager;
		final AccelerometerListener accelListener = this.accelListener;

		if ((sensorManager != null) &
			(accelListener != null))
		{
			sensorManager.unregisterListener(accelListener);
			AccelerometerUtil.logAccelerometerRates(startTime, accelCount, accelDownsampledCount);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected final void disableWakeUpSensor()
	{
		final AtomicInteger triggerRequested = this.triggerRequested;
		final SensorManager sensorManager = this.sensorManager;
		final SignificantMotionListener triggerListener = this.triggerListener;
		final Sensor significantMotionSensor = this.significantMotionSensor;

		// Requires enableWakeUpSensor to have created triggerListener; otherwise nothing is
		// cancelled.
		if ((triggerRequested != null) &&
			(sensorManager != null) &&
			(triggerListener != null) &&
			(significantMotionSensor != null))
		{
			// Cleared before cancelling, so a trigger arriving in between does not request the
			// sensor again.
			triggerRequested.set(0);
			sensorManager.cancelTriggerSensor(triggerListener, significantMotionSensor);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	static final class SignificantMotionListener extends TriggerEventListener
	{
		//	variables

		SignificantMotionDataService service;

		//	implementation

		SignificantMotionListener(final SignificantMotionDataService service)
		{
			this.service = service;
		}

		@Override
		public final void onTrigger(final TriggerEvent event)
		{
			//	extract globals for safe access during asynchronous operation

			final SignificantMotionDataService service = this.service;

			// Each field is read once, so the checks and the later uses see the same references
			// even if onRelease clears the fields meanwhile.
			final AtomicInteger triggerRequested = service != null ? service.triggerRequested : null;
			final SensorManager sensorManager = service != null ? service.sensorManager : null;
			final SignificantMotionListener triggerListener = service != null ? service.triggerListener : null;
			final Sensor significantMotionSensor = service != null ? service.significantMotionSensor : null;

			// Any cleared field means release has run or setup is incomplete, so the trigger is
			// ignored and not re-armed.
			if ((service == null) |
				(triggerRequested == null) |
				(sensorManager == null) |
				(triggerListener == null) |
				(significantMotionSensor == null))
				return;

			// The significant-motion sensor reports 1.0 in values[0] when it fires. Any other
			// value returns here without notifying or re-arming.
			if (event.values[0] != 1)
				return;

			//	forward trigger events as wake-up events

			final Queue<WakeUpListener> listeners = service.wakeUpListeners;

			if (listeners != null)
			{
				synchronized (listeners)
				{
					// Iterates under the queue's lock. A failing listener is logged and the others
					// still run.
					for (final WakeUpListener listener : listeners)
					{
						try
						{
							listener.onWakeUp();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							ErrorLogger.log("SignificantMotionDataService", ex);
						}
					}
				}
			}

			//	the trigger sensor is one-shot, so it is
			//	requested again while still enabled

			if (triggerRequested.get() == 1)
				sensorManager.requestTriggerSensor(triggerListener, significantMotionSensor);
		}
	}

	static final class AccelerometerListener implements SensorEventListener
	{
		//	variables

		SignificantMotionDataService service;

		//	implementation

		AccelerometerListener(final SignificantMotionDataService service)
		{
			this.service = service;
		}

		public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
		{
		}

		public final void onSensorChanged(final SensorEvent event)
		{
			final SignificantMotionDataService service = this.service;

			if (service == null)
				return;

			try
			{
				final Sensor sensor = event.sensor;
				final float[] values = event.values;
				// Nanosecond event time converted to milliseconds for the sample.
				final long timestamp = TimeUtils.nanosToMillis(event.timestamp);

				switch (sensor.getType())
				{
					case (Sensor.TYPE_ACCELEROMETER):
					{
						final SensorSample lastAccel = service.lastAccel;
						final SensorSample accel = new SensorSample(timestamp, values[0], values[1], values[2]);

						if (lastAccel != null)
						{
							// An event before nextTime only becomes the held sample. After
							// nextTime, the new sample is forwarded directly if the last forward
							// was new; otherwise isCloserThan, given the held timestamp, the new
							// timestamp and nextTime, picks which of the two to forward.
							if (timestamp > service.nextTime)
							{
								if (service.accelChanged)
								{
									service.onAccelData(accel);
								}
								else
								{
									if (AccelerometerUtil.isCloserThan(lastAccel.timestamp, timestamp, service.nextTime))
										service.onAccelData(lastAccel);
									else
										service.onAccelData(accel);
								}
							}
						}
						else
						{
							service.onAccelData(accel);
						}

						// Skipped when onAccelData throws, which leaves the held sample and the
						// count as they were.
						service.lastAccel = accel;
						service.accelCount++;

						break;
					}

					default:
					{
					}
				}
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
