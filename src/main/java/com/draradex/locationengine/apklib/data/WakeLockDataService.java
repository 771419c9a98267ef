/*
 * Holds a partial wake lock, which keeps the CPU running with the screen off, for as long as the
 * service is started. onStart creates and acquires the lock, and onStop releases and discards it.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.os.PowerManager;

import com.draradex.locationengine.lib.data.DataService;

import java.util.Map;

public class WakeLockDataService extends DataService
{
	Context context;
	PowerManager.WakeLock wakeLock;
	PowerManager powerManager;

	public WakeLockDataService(final Context context)
	{
		this.context = context;

		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	@Override
	protected final void onRelease()
	{
		context = null;
		powerManager = null;
		wakeLock = null;
	}

	@Override
	protected final void onStart(final Map extras)
	{
		final PowerManager powerManager = this.powerManager;

		if (powerManager != null)
		{
			if (wakeLock == null)
			{
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockDataService.class.getSimpleName());
				// Not reference counted, so several acquire calls from repeated starts are undone
				// by the single release in onStop.
				wakeLock.setReferenceCounted(false);
			}

			wakeLock.acquire();
		}
	}

	@Override
	protected final void onStop(final Map extras)
	{
		if (wakeLock != null)
		{
			wakeLock.release();
			// Discarded so that the next onStart creates a fresh lock.
			wakeLock = null;
		}
	}
}
