/*
 * Wraps a java.util.Properties map of string settings that reset discards for good: after reset,
 * writes are dropped and reads return null.
 */
package com.draradex.locationengine.lib.locationEngine.support;

import com.draradex.locationengine.lib.core.Resettable;

import java.util.Properties;

public class PropertyStore implements Resettable
{

	Properties properties;

	public PropertyStore()
	{
		properties = new Properties();
	}

	public void setProperty(String key, String value)
	{
		Properties foundProperties = this.properties;

		if (foundProperties != null)
		{
			// Properties inherits Hashtable.put, which throws NullPointerException for a null key
			// or value.
			foundProperties.put(key, value);
		}
	}

	@Override
	public final void reset()
	{
		// The map is dropped before onCleared runs, so a subclass hook already sees an empty
		// store.
		this.properties = null;

		this.onCleared();
	}

	public String getProperty(String key)
	{
		Properties foundProperties = this.properties;

		if (foundProperties != null)
		{
			return foundProperties.getProperty(key);
		}

		return null;
	}

	protected void onCleared()
	{

	}

}
