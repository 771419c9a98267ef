package com.draradex.locationengine.lib.locationEngine.support;

public class EngineState
{

	/**
	 * Shared instance; this class never assigns it, so it starts out null.
	 */
	public static EngineState shared;

	public boolean active;

	public boolean locked;

	public int level;

	public int maxLatency;

	public int getLevel()
	{
		return level;
	}

	public boolean getActive()
	{
		return active;
	}

	public boolean getLocked()
	{
		return locked;
	}

}
