/*
 * Provides the geometry store with storage directories and a network check on Android. It picks
 * external storage or the app's private storage according to the engine's external-storage
 * setting. The engine state is captured once at construction from EngineState.shared; if that was
 * null, both directory methods return null.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;

import com.draradex.geom.GeomStore;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.locationEngine.support.EngineState;
import com.draradex.logging.ErrorLogger;

import java.io.File;

public final class DefaultMulticastStorageService extends GeomStore
{
	Context context;
	
	EngineState engineProperties;
	
	// --------------------------------------------------

	ConnectivityManager connectivityManager;
	
	ErrorDataService errorReporter;

	// ==================================================
	
	public DefaultMulticastStorageService(Context context)
	{
		super("/draradex/proto", "http://geom.tiles.example/proto");
		
		this.context = context;
		
		connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		engineProperties = EngineState.shared;

		errorReporter = ErrorDataService.getInstance();
	}

	// ==================================================
	// Public API -- GeomStore.
    // ==================================================
	
	@Override
	public File ensureDirectory(String name)
	{
		EngineState engineProperties = this.engineProperties;
		
		Context context = this.context;
		
		if (engineProperties == null || context == null)
		{
			return null;
		}

		// The name is joined to the external root's path by plain concatenation, so it must carry
		// its own leading slash.
		if (engineProperties.getExternalStorage())
		{
			// external storage
			
			return super.ensureDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + name);
		}

		// internal, private app storage
		
		String[] names = name.split("/");
		
		// return the last directory
		
		File file = null;

		// Internal mode maps the first path segment to a private app directory and nests each
		// later segment inside it. For "a/b/c" it gets getDir("a"), then creates a/b and a/b/c,
		// and returns the last.
		for (int i = 0, z = names != null ? names.length : 0; i < z; i++)
		{
			String path = names[i];
			
			if (file == null)
			{
				file = context.getDir(path, Context.MODE_PRIVATE);
			}
			else
			{
				// create or recreate
				
				file = new File(file, path);
				// The result of mkdir is ignored, so an existing directory is reused as is.
				file.mkdir();
			}
		}
		
		return file;
	}
	
	@Override
	public File getCacheDir()
	{
		EngineState engineProperties = this.engineProperties;
		
		Context context = this.context;
		
		ErrorDataService errorReporter = this.errorReporter;
		
		if (engineProperties == null || context == null || errorReporter == null)
		{
			return null;
		}

		if (engineProperties.getExternalStorage() == false)
		{
			return super.getCacheDir();
		}
		
		// External caching needs both the write permission for this process and a writable
		// external root; otherwise the missing permission is reported and null returned.
		if (context.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED && Environment.getExternalStorageDirectory().canWrite())
		{
			try
			{
				return super.getCacheDir();
			}
			catch (Exception e)
			{
				ErrorLogger.logError("DefaultMulticastStorageService", e);
				
				errorReporter.reportError(e);
			}
		}
		else
		{
			errorReporter.reportMessage("Permission not granted: " + android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		return null;
	}

	@Override
	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = this.connectivityManager;
		
		if (connectivityManager == null)
		{
			return false;
		}
			
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// True while the active network is connected or connecting; having no active network
		// counts as unavailable.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
}
