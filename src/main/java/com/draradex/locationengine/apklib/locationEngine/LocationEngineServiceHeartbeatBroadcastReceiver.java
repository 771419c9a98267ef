package com.draradex.locationengine.apklib.locationEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts LocationEngineService on each heartbeat alarm, so a killed service runs again.
 */
public class LocationEngineServiceHeartbeatBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, LocationEngineService.class));
	}
}
