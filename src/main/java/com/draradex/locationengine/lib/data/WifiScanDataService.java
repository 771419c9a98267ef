package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapProcessor;
import com.draradex.locationengine.lib.core.MockSensorSettings;
import com.draradex.locationengine.lib.mockData.data.MockWifiScanDataService;
import com.draradex.locationengine.lib.util.ListUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Wifi Scan Data Collector class is essentially the external adapter for wifi data.
 */
public abstract class WifiScanDataService extends MapProcessor {

	public abstract boolean isDataAvailable();

	protected abstract void onDataReady();

	protected abstract void onDataCleared();

	/**
	 * Holds scan listeners, and its head decides when scanning starts. It is null after reset,
	 * which makes register and unregister no-ops.
	 */
	public Queue scanDataQueue = new ConcurrentLinkedQueue();

	// ////////////////////////////////////////////////////////////////////////
	// Singleton definition.
	// ////////////////////////////////////////////////////////////////////////

	/** Reference to the singleton instance. */
	public static WifiScanDataService instance;

	/**
	 * Gets the singleton instance for this class.
	 * 
	 * @return The singleton instance, or null when no implementation is available.
	 */
	public static WifiScanDataService getInstance() {

		if (instance != null) {
			return instance;
		}

		// Only the mock channel is created here. Otherwise the result stays null until instance is
		// assigned elsewhere.
		if (MockSensorSettings.useMockData) {
			instance = new MockWifiScanDataService();
		}

		return instance;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Methods
	// ////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onReset() {

		if (scanDataQueue != null) {
			scanDataQueue.clear();
			scanDataQueue = null;
		}

		onRelease();
	}

	protected void onRelease() {

	}

	/**
	 * Performs necessary steps required to start receiving Data.
	 */
	@Override
	protected final void onStart(Map params) {

		// When no data is available, onDataReady is not called at all.
		if (!isDataAvailable()) {
			return;
		}

		onDataReady();
	}

	/**
	 * Performs necessary steps required to stop receiving Data.
	 */
	@Override
	protected final void onStop(Map params) {

		// Runs on every stop, whether or not onDataReady ran before.
		onDataCleared();
	}

	/**
	 * Takes the listener out of the queue and stops scanning once the queue is empty.
	 * 
	 * @param scanListener
	 */
	public final void registerScanListener(WifiScanListener scanListener) {

		Queue queue = scanDataQueue;
		if (queue == null)
			return;

		synchronized (queue) {

			// Stops only when ListUtils.remove reports true and the queue is then empty. Removing
			// an absent listener leaves scanning as it is.
			if (ListUtils.remove(queue, scanListener) && queue.peek() == null) {

				Map params = new HashMap(1);
				params.put("type", "wifiScanDataWakeUp");
				stop(params);
			}
		}
	}

	/**
	 * Puts the listener into the queue and starts scanning when it heads the queue.
	 * 
	 * @param scanListener
	 */
	public final void unregisterScanListener(WifiScanListener scanListener) {

		Queue queue = scanDataQueue;
		if (queue == null)
			return;

		synchronized (queue) {

			// Starts only when ListUtils.add reports true and this listener is at the head.
			// Listeners added later do not restart scanning.
			if (ListUtils.add(queue, scanListener) && queue.peek() == scanListener) {

				Map params = new HashMap(1);
				params.put("type", "wifiScanDataWakeUp");
				start(params);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Internal Objects.
	// ////////////////////////////////////////////////////////////////////////

	public interface WifiScanListener {

		public void onWifiScanResult(List scanResults);
	}

}
