/*
 * Reads accelerometer and gyroscope events from the platform SensorManager and thins them to about
 * one forwarded sample per minSampleInterval milliseconds per sensor before passing them to the
 * base class broadcast methods. MotionListener receives each event and builds a sample. It then
 * checks the sensor's next-slot time and broadcasts either the new sample or the held previous
 * one, or does nothing. The overridden broadcast methods then advance the slot and record which of
 * the two was sent. onStart registers the listener and resets the per-sensor state, onStop
 * unregisters it and logs accelerometer rates, and onRelease detaches the listener by clearing its
 * back-reference.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.apklib.util.AccelerometerUtil;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.models.data.SingleSample;
import com.draradex.locationengine.lib.util.TimeUtils;

import java.util.List;
import java.util.Map;

public final class MotionDataService extends SensorDataService
{
	Context context;
	MotionListener listener;

	/**
	 * Raw counts tally every event received. Downsampled counts tally only broadcasts of a newly
	 * arrived sample, so a held sample sent again is not counted.
	 */
	int accelCount, accelDownsampledCount;
	int gyroCount, gyroDownsampledCount;
	int pressureCount, pressureDownsampledCount;
	SensorManager sensorManager;
	SensorSample lastAccel;
	SensorSample lastGyro;
	SingleSample lastPressure;

	/**
	 * True when the last broadcast sent the newly arrived sample rather than the held one. The
	 * listener then sends the next due sample directly, without comparing timestamps.
	 */
	boolean accelChanged;
	boolean gyroChanged;
	boolean pressureChanged;

	long startTime;
	long minSampleInterval;
	long accelNextTime;
	long gyroNextTime;
	long pressureNextTime;

	public MotionDataService(final Context context)
	{
		this.context = context;
		// Slot width in milliseconds, shared by the next-time fields of every sensor.
		minSampleInterval = 59;

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		listener = new MotionListener(this);
	}

	@Override
	protected final void broadcastAccelData(final SensorSample sample)
	{
		try
		{
			super.broadcastAccelData(sample);
		}
		finally
		{
			// The finally block runs even when the base broadcast throws, so the slot always
			// advances by exactly one interval per broadcast. Because it moves by a fixed step and
			// not to the sample time, a gap is caught up gradually: with accelNextTime at 1000 and
			// events at 1200 and 1210, the first event moves it to 1059 and the second, still past
			// it, moves it to 1118.
			accelNextTime += minSampleInterval;
			// lastAccel still holds the previous sample here, because the listener replaces it
			// only after this call. A reference mismatch therefore means the new sample was sent,
			// and the first sample always counts as changed.
			accelChanged = lastAccel == null ||
						   (sample != lastAccel);

			if (accelChanged)
				accelDownsampledCount++;
		}
	}

	@Override
	protected final void broadcastGyroData(final SensorSample sample)
	{
		try
		{
			super.broadcastGyroData(sample);
		}
		finally
		{
			// Same slot and change bookkeeping as for the accelerometer, applied to the gyroscope
			// fields.
			gyroNextTime += minSampleInterval;
			gyroChanged = lastGyro == null ||
						  (sample != lastGyro);

			if (gyroChanged)
				gyroDownsampledCount++;
		}
	}

	@Override
	protected final void broadcastPressure(final SingleSample sample)
	{
		try
		{
			super.broadcastPressure(sample);
		}
		finally
		{
			// Same bookkeeping again, applied to the pressure fields.
			pressureNextTime += minSampleInterval;
			pressureChanged = lastPressure == null ||
							  (sample != lastPressure);

			if (pressureChanged)
				pressureDownsampledCount++;
		}
	}

	@Override
	protected final boolean isAccelerometerAvailable()
	{
		// Read once into a local so that the null check and the call see the same reference.
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null)
			return false;

		// Available means at least one accelerometer is listed. A null or empty list gives false.
		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		return sensors != null &&
			   sensors.size() > 0;
	}

	@Override
	protected final boolean isGyroscopeAvailable()
	{
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null)
			return false;

		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
		return sensors != null &&
			   sensors.size() > 0;
	}

	@Override
	protected final boolean isPressureAvailable()
	{
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null)
			return false;

		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
		return sensors != null &&
			   sensors.size() > 0;
	}

	@Override
	protected final void onRelease()
	{
		context = null;

		if (listener != null)
		{
			// With service cleared, any event still delivered after release returns at once in
			// onSensorChanged.
			listener.service = null;
			listener = null;
		}

		lastAccel = null;
		lastGyro = null;
		lastPressure = null;
		sensorManager = null;
	}

	@Override
	protected final void onStart(final Map extras)
	{
		// Reference point for the rates logged in onStop.
		startTime = TimeUtils.getTimeMillis();

		if (hasAccelerometer())
		{
			final SensorManager sensorManager = this.sensorManager;
			final MotionListener listener = this.listener;

			if ((sensorManager != null) &
				(listener != null))
			{
				// Slot state and counters are reset only when registration succeeds. The first
				// slot ends one interval after the wall-clock start, and the null lastAccel makes
				// the first event broadcast unconditionally.
				if (sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI))
				{
					accelNextTime = TimeUtils.getTimeMillis() + minSampleInterval;
					accelChanged = false;
					lastAccel = null;
					accelCount = 0;
					accelDownsampledCount = 0;
				}
			}
		}

		if (hasGyroscope())
		{
			final SensorManager sensorManager = this.sensorManager;
			final MotionListener listener = this.listener;

			if ((sensorManager != null) &
				(listener != null))
			{
				if (sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI))
				{
					gyroNextTime = TimeUtils.getTimeMillis() + minSampleInterval;
					gyroChanged = false;
					lastGyro = null;
					gyroCount = 0;
					gyroDownsampledCount = 0;
				}
			}
		}

		//	pressure availability is only resolved here,
		//	no pressure listener is registered

		final boolean pressureAvailable = this.pressureAvailable != null ?
										  this.pressureAvailable :
										  (this.pressureAvailable = isPressureAvailable());
	}

	@Override
	protected final void onStop(final Map extras)
	{
		final SensorManager sensorManager = this.sensorManager;
		final MotionListener listener = this.listener;

		if ((sensorManager != null) &
			(listener != null))
		{
			// A single unregister call removes this listener from every sensor it was registered
			// for, accelerometer and gyroscope alike.
			sensorManager.unregisterListener(listener);

			AccelerometerUtil.logAccelerometerRates(startTime, accelCount, accelDownsampledCount);

			final double duration = (TimeUtils.getTimeMillis() - startTime) / 1.0e3;
			final double gyroRate = gyroCount / duration;
			final double gyroDownsampledRate = gyroDownsampledCount / duration;
		}
	}

	static final class MotionListener implements SensorEventListener
	{
		//	variables

		MotionDataService service;

		//	implementation

		MotionListener(final MotionDataService service)
		{
			this.service = service;
		}

		public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
		{
		}

		public final void onSensorChanged(final SensorEvent event)
		{
			// A null service means onRelease has run, so the event is dropped.
			final MotionDataService service = this.service;

			if (service == null)
				return;

			try
			{
				final Sensor sensor = event.sensor;
				final float[] values = event.values;
				// Event timestamps are in nanoseconds, while samples carry milliseconds.
				final long timestamp = TimeUtils.nanosToMillis(event.timestamp);

				switch (sensor.getType())
				{
					//	once past the next sample time, either the
					//	last or the current sample is broadcast

					case (Sensor.TYPE_ACCELEROMETER):
					{
						final SensorSample lastAccel = service.lastAccel;
						// A new sample object is built for each event, which is what lets the
						// broadcast methods tell new samples from held ones by reference.
						final SensorSample accel = new SensorSample(timestamp, values[0], values[1], values[2]);

						if (lastAccel != null)
						{
							// An event before the slot time is not broadcast, but it still becomes
							// lastAccel below. After the slot time, if the previous broadcast was
							// the held sample, isCloserThan receives the held timestamp, the new
							// timestamp and the slot time, and a true result re-sends the held
							// sample.
							if (timestamp > service.accelNextTime)
							{
								if (service.accelChanged)
								{
									service.broadcastAccelData(accel);
								}
								else
								{
									if (AccelerometerUtil.isCloserThan(lastAccel.timestamp, timestamp, service.accelNextTime))
										service.broadcastAccelData(lastAccel);
									else
										service.broadcastAccelData(accel);
								}
							}
						}
						else
						{
							service.broadcastAccelData(accel);
						}

						// Reached only when no exception was thrown, so a failing broadcast leaves
						// lastAccel and accelCount unchanged for that event.
						service.lastAccel = accel;
						service.accelCount++;
						break;
					}

					case (Sensor.TYPE_GYROSCOPE):
					{
						// Same selection as the accelerometer case, using the gyroscope slot and
						// held sample.
						final SensorSample lastGyro = service.lastGyro;
						final SensorSample gyro = new SensorSample(timestamp, values[0], values[1], values[2]);

						if (lastGyro != null)
						{
							if (timestamp > service.gyroNextTime)
							{
								if (service.gyroChanged)
								{
									service.broadcastGyroData(gyro);
								}
								else
								{
									if (AccelerometerUtil.isCloserThan(lastGyro.timestamp, timestamp, service.gyroNextTime))
										service.broadcastGyroData(lastGyro);
									else
										service.broadcastGyroData(gyro);
								}
							}
						}
						else
						{
							service.broadcastGyroData(gyro);
						}

						service.lastGyro = gyro;
						service.gyroCount++;

						break;
					}

					case (Sensor.TYPE_PRESSURE):
					{
						final SingleSample lastPressure = service.lastPressure;
						// Pressure events carry one value, so only values[0] is read.
						final SingleSample pressure = new SingleSample(timestamp, values[0]);

						if (lastPressure != null)
						{
							if (timestamp > service.pressureNextTime)
							{
								if (service.pressureChanged)
								{
									service.broadcastPressure(pressure);
								}
								else
								{
									if (AccelerometerUtil.isCloserThan(lastPressure.timestamp, timestamp, service.pressureNextTime))
										service.broadcastPressure(lastPressure);
									else
										service.broadcastPressure(pressure);
								}
							}
						}
						else
						{
							service.broadcastPressure(pressure);
						}

						service.lastPressure = pressure;
						service.pressureCount++;

						break;
					}

					//	ignore other sensors

					default:
					{
					}
				}
			}
			catch (final Exception ex)
			{
				// Any exception, including one thrown from a base-class broadcast, is printed here
				// and not rethrown to the sensor framework.
				ex.printStackTrace();
			}
		}
	}
}
