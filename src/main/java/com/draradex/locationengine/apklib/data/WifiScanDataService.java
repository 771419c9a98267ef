/*
 * Turns Wi-Fi scan results into ExtraData lists for the base class's scan listeners. onDataReady
 * registers ScanResultsReceiver for the scan-results broadcast, and onDataCleared and onRelease
 * unregister it and clear its back-reference. On each broadcast, the receiver reads the manager's
 * latest results and maps each access point to one ExtraData. It then hands the same list to every
 * queued listener while holding the queue's lock.
 */
package com.draradex.locationengine.apklib.data;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.draradex.locationengine.apklib.util.LocationEngineUtil;
import com.draradex.locationengine.lib.models.data.ExtraData;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ErrorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public final class WifiScanDataService extends com.draradex.locationengine.lib.data.WifiScanDataService
{
	Context context;
	WifiManager wifiManager;

	ScanResultsReceiver scanReceiver;

	public WifiScanDataService(final Context context)
	{
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public final boolean isDataAvailable()
	{
		final WifiManager wifiManager = this.wifiManager;

		if (wifiManager == null)
			return false;

		// Scans can run with Wi-Fi switched off when scan-always is on, which the platform reports
		// from API 18. On older versions only the enabled state counts.
		return wifiManager.isWifiEnabled() ||
			   ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && wifiManager.isScanAlwaysAvailable());
	}

	@Override
	protected final void onRelease()
	{
		if (scanReceiver != null)
		{
			if (context != null)
				context.unregisterReceiver(scanReceiver);

			scanReceiver.service = null;
			scanReceiver = null;
		}

		wifiManager = null;
		context = null;
	}

	@Override
	protected final void onDataReady()
	{
		if (context != null)
		{
			// A new receiver is created on each call and replaces the field.
			scanReceiver = new ScanResultsReceiver(this);
			context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
	}

	@Override
	protected final void onDataCleared()
	{
		if ((context != null) &&
			(scanReceiver != null))
		{
			// Clearing service afterwards makes a broadcast that is already in flight return
			// early.
			LocationEngineUtil.unregisterSafely("DefaultWifiScanDataService", context, scanReceiver);
			scanReceiver.service = null;
			scanReceiver = null;
		}
	}

	static final class ScanResultsReceiver extends BroadcastReceiver
	{
		//	variables

		WifiScanDataService service;

		//	implementation

		ScanResultsReceiver(final WifiScanDataService service)
		{
			this.service = service;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			//	extract instance variables for safe access

			final WifiScanDataService service = this.service;
			// Fields are read once, so the checks and the later uses see the same references.
			final WifiManager wifiManager = service != null ? service.wifiManager : null;

			if ((service == null) |
				(wifiManager == null))
				return;

			final List<ScanResult> results = wifiManager.getScanResults();
			final int scanCount = results != null ? results.size() : 0;

			// A null or empty result list delivers nothing, so listeners never receive an empty
			// list.
			if (scanCount <= 0)
				return;

			final List<ExtraData> wifiScanData = new ArrayList<ExtraData>(scanCount);

			for (int scanResultIndex = 0; scanResultIndex < scanCount; scanResultIndex++)
			{
				final ScanResult result = results.get(scanResultIndex);
				final ExtraData data = new ExtraData();

				// SSID is the network name and BSSID is the access point's hardware address.
				data.name = result.SSID;
				data.value = result.BSSID;

				//	signal level and frequency of the access point

				data.startIndex = result.level;
				data.endIndex = result.frequency;
				// This is the receive time, not the scan's own timestamp. It is taken for each
				// result, so entries in one list can differ slightly.
				data.timestampMs = TimeUtils.getTimeMillis();

				wifiScanData.add(data);
			}

			final Queue<WifiScanListener> scanDataQueue = service.scanDataQueue;

			if (scanDataQueue != null)
			{
				synchronized (scanDataQueue)
				{
					for (final WifiScanListener scanDataListener : scanDataQueue)
					{
						try
						{
							// Every listener receives the same list instance.
							scanDataListener.onWifiScanResult(wifiScanData);
						}
						catch (final Exception ex)
						{
							ex.printStackTrace();
							ErrorLogger.log("WifiScanDataService", ex);
						}
					}
				}
			}
		}
	}
}
