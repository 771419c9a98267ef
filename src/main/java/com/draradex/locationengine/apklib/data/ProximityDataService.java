/*
 * Watches the default proximity sensor and notifies the base class's listener queue when the
 * reading changes. onStart lazily creates one ProximityListener and registers it at normal delay,
 * onStop unregisters it, and onRelease clears the listener's back-reference so that late events
 * are ignored. The listener stores each changed reading in the shared value field, then calls
 * onProximityChange on each queued listener while holding the queue's lock.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.data.FloatDataService;
import com.draradex.logging.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

public final class ProximityDataService extends FloatDataService
{
	Context context;
	ProximityListener listener;

	Sensor proximitySensor;

	SensorManager sensorManager;

	public ProximityDataService(final Context context)
	{
		this.context = context;

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Null when the device has no proximity sensor, in which case onStart registers nothing.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	protected final void onRelease()
	{
		context = null;

		if (listener != null)
		{
			listener.service = null;
			listener = null;
		}

		proximitySensor = null;

		sensorManager = null;
	}

	@Override
	protected final void onStart(final Map extras)
	{
		final SensorManager sensorManager = this.sensorManager;
		final Sensor proximitySensor = this.proximitySensor;

		if (sensorManager == null ||
			proximitySensor == null)
			return;

		// The listener is created once and reused, so repeated start and stop cycles register the
		// same object.
		if (listener == null)
			listener = new ProximityListener(this);

		sensorManager.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected final void onStop(final Map extras)
	{
		final SensorManager sensorManager = this.sensorManager;
		final ProximityListener listener = this.listener;

		if (sensorManager == null ||
			listener == null)
			return;

		sensorManager.unregisterListener(listener);
	}

	static final class ProximityListener implements SensorEventListener
	{
		//	variables

		ProximityDataService service;

		//	implementation

		ProximityListener(final ProximityDataService service)
		{
			this.service = service;
		}

		public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
		{
		}

		public final void onSensorChanged(final SensorEvent event)
		{
			final ProximityDataService service = this.service;

			if (service == null ||
				event.sensor.getType() != Sensor.TYPE_PROXIMITY)
				return;

			final float value = event.values[0];
			final Queue listeners = service.listeners;

			// With no queue, the reading is dropped and value is left unchanged. The first stored
			// value therefore comes from the first event seen while a queue exists.
			if (listeners == null)
				return;

			//	the first value is only stored, later values
			//	are announced only when they differ

			if (service.value == null)
			{
				service.value = value;
				return;
			}

			// Exact float comparison: a repeated 5.0 after 5.0 notifies nobody, while 0.0 after
			// 5.0 does.
			if (service.value.floatValue() == value)
				return;

			// Updated before notifying, so listeners run after the new value is in place.
			service.value = value;

			// Holding the queue's lock keeps other code that synchronizes on it from changing the
			// queue during iteration.
			synchronized (listeners)
			{
				final Iterator iterator = listeners.iterator();

				while (iterator.hasNext())
				{
					try
					{
						((FloatDataService.FloatDataListener) iterator.next()).onProximityChange();
					}
					catch (final Exception ex)
					{
						// A failing listener is logged and skipped, so the remaining listeners
						// still hear the change.
						ex.printStackTrace();
						ErrorLogger.log("ProximityDataService", ex);
					}
				}
			}
		}
	}
}
