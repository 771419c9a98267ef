/*
 * A Scheduler and TaskExecutor backed by a one-thread ScheduledThreadPoolExecutor. schedule and
 * submit return its Future for cancel, and reset shuts it down, after which both return null.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.MockSensorSettings;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScheduledExecutor implements Scheduler {

	ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	@Override
	public final Object schedule(Runnable command, long delayMillis) {
		ScheduledThreadPoolExecutor executor = this.executor;
		if (executor != null) {
			// With mock data the delay is divided by the playback speed: 60000 ms at speed 2
			// becomes 30000 ms.
			return executor.schedule(command, MockSensorSettings.useMockData ? (long) (delayMillis / MockSensorSettings.playbackSpeed) : delayMillis, TimeUnit.MILLISECONDS);
		}
		return null;
	}

	@Override
	public final void cancel(Object future) {
		((Future) future).cancel(false);
	}

	@Override
	public final Object submit(Runnable command) {
		ScheduledThreadPoolExecutor executor = this.executor;
		if (executor != null) {
			return executor.submit(command);
		}
		return null;
	}

	@Override
	public final void reset() {
		ScheduledThreadPoolExecutor executor = this.executor;
		if (executor != null) {
			executor.shutdown();
			this.executor = null;
		}
	}
}
