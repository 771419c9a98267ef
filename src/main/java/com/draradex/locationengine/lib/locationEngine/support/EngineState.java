/*
 * Holds engine settings as public mutable fields with plain getters; the static shared field is
 * one globally reachable instance, which this class never assigns.
 */
package com.draradex.locationengine.lib.locationEngine.support;

public class EngineState
{

	public static EngineState shared;

	public boolean passiveLocationUpdates;

	public boolean externalStorage;

	public int sdkLevel;

	public int maxLatency;

	public int getSdkLevel()
	{
		return sdkLevel;
	}

	public boolean getPassiveLocationUpdates()
	{
		return passiveLocationUpdates;
	}

	public boolean getExternalStorage()
	{
		return externalStorage;
	}

}
