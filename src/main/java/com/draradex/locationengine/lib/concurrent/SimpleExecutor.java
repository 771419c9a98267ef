package com.draradex.locationengine.lib.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

//runs tasks on a single background thread
public final class SimpleExecutor implements TaskExecutor {
	
	/**
	 * One thread, so tasks run one at a time in submission order.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Cancels a task given the reference returned when it was submitted.
	 */
	@Override
	public final void cancel(Object future) {
		((Future) future).cancel(false);
	}

	/**
	 * Submits a runnable for execution and returns a reference for cancelling it.
	 */
	@Override
	public final Object submit(Runnable command) {
		ExecutorService executor = this.executor;
		if (executor != null) {
			return executor.submit(command);
		}
		// Null after reset. DurableThreadPool never cancels a null future.
		return null;
	}

	@Override
	public final void reset() {
		ExecutorService executor = this.executor;
		if (executor != null) {
			// Tasks already queued still run after shutdown.
			executor.shutdown();
			this.executor = null;
		}
	}
}
