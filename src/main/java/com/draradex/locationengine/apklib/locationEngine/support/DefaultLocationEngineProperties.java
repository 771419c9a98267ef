/*
 * Supplies engine settings by filling inherited EngineState fields on first read: the SDK level
 * comes from the running platform and two flags come from a Properties object. Each value is
 * loaded once and then served by the superclass getter. getAppLabel separately resolves a display
 * name for the app and falls back to its package name.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.draradex.locationengine.lib.locationEngine.support.EngineState;
import com.draradex.logging.ErrorLogger;

import java.util.Properties;

public final class DefaultLocationEngineProperties extends EngineState
{
	// ==================================================
	
	public static DefaultLocationEngineProperties instance;
	
	public Properties properties;
	
	/**
	 * Load markers, 0 until the matching getter has filled its field and then 1, so each value is
	 * read at most once per instance and never refreshed.
	 */
	int sdkVersionLoaded;
	
	int geofencePassiveLoaded;
	
	int inVehicleProviderLoaded;

	// ==================================================
	
	public DefaultLocationEngineProperties(final Properties properties)
	{
		this.properties = properties;
	}

	public static String getAppLabel(Context context) 
	{
		String packageName = context.getPackageName();
		
		try
		{
			PackageManager pm = context.getPackageManager();
			
			// Any failure from here on, such as a missing package, is logged and answered with the
			// package name.
			ApplicationInfo info = pm != null ? pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA) : null;
			
			if (info == null)
			{
				return packageName;
			}
			
			String response = null;
			
			CharSequence text = pm.getApplicationLabel(info);
			
			if (text != null)
			{
				response = text.toString();

				// A blank label counts as no label, so the package name is returned instead.
				if (response.trim().length() == 0)
				{
					response = null;
				}
			}
			
			if (response == null)
			{
				return packageName;
			}
			
			return response;
		}
		catch (Exception e)
		{
			ErrorLogger.logError("DefaultLocationEngineProperties", e);
			
			return packageName;
		}
	}

	// ==================================================
	// Public API -- EngineState.
	// ==================================================

	@Override
	public int getSdkLevel() // override
	{
		if (sdkVersionLoaded == 0)
		{
			sdkVersionLoaded = 1;
			
			sdkLevel = android.os.Build.VERSION.SDK_INT;
		}

		return super.getSdkLevel();
	}
	
	@Override
	public boolean getPassiveLocationUpdates() // override
	{
		// A null properties object leaves the marker at 0, so the value is loaded on a later call
		// once properties is set; until then the superclass value is returned.
		if (properties != null && geofencePassiveLoaded == 0)
		{
			geofencePassiveLoaded = 1;
			
			try
			{
				// A missing key reads as "false"; Boolean.valueOf gives true only for "true" in
				// any letter case, so "yes" or "1" also read as false.
				passiveLocationUpdates = Boolean.valueOf(properties.getProperty("geofence_passive_location_updates", "false"));
			}
			catch (Exception e)
			{
				ErrorLogger.logError("DefaultLocationEngineProperties", e);
			}
		}
		
		return super.getPassiveLocationUpdates();
	}

	@Override
	public boolean getExternalStorage() // override
	{
		if (properties != null && inVehicleProviderLoaded == 0)
		{
			inVehicleProviderLoaded = 1;

			try
			{
				externalStorage = Boolean.valueOf(properties.getProperty("in_vehicle_location_provider_external_storage", "false"));
			}
			catch (Exception e)
			{
				ErrorLogger.logError("DefaultLocationEngineProperties", e);
			}
		}
		
		return super.getExternalStorage();
	}
}
