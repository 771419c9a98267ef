/*
 * Backs the property store with a private SharedPreferences file, writing each value synchronously
 * with commit.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.draradex.locationengine.lib.locationEngine.support.PropertyStore;

public final class SharedPreferencesStore extends PropertyStore
{
	SharedPreferences prefs;
	
	public SharedPreferencesStore(Context context)
	{
		// MODE_PRIVATE limits the "Draradex" preferences file to this app.
		prefs = context.getSharedPreferences("Draradex", Context.MODE_PRIVATE);
	}

	@Override
	public void setProperty(String name, String value)
	{
		SharedPreferences prefs = this.prefs;
		
		if (prefs == null)
		{
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(name, value);
		
		editor.commit();
	}

	@Override
	public String getProperty(String name)
	{
		SharedPreferences prefs = this.prefs;
		
		// Returns null for a name that was never set, and for every name once onCleared has
		// dropped the preferences.
		return prefs != null ? prefs.getString(name, null) : null;
	}

	public void clear()
	{
		SharedPreferences prefs = this.prefs;
		
		if (prefs != null)
		{
			// Wipes every stored value before reset() is called.
			prefs.edit().clear().commit();
		}
		
		reset();
	}

	@Override
	protected void onCleared()
	{
		// With prefs null, setProperty becomes a no-op, getProperty returns null and clear only
		// calls reset.
		prefs = null;
	}
}
