/*
 * Binder that carries a final reference to the location engine service, so code receiving this
 * binder can call the service object directly.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import android.os.Binder;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;

public final class LocationEngineBinder extends Binder
{
	// ==================================================
	
	public final LocationEngineService service;
	
	// ==================================================
	
	public LocationEngineBinder(LocationEngineService service)
	{
		this.service = service;
	}
}
