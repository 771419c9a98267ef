package com.draradex.geom;

import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.LatLng;
import com.draradex.maputils.TileMath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BboxLoadTask implements Runnable {

	GeomManager manager;
	final BoundingBox bbox;

	public BboxLoadTask(GeomManager manager, BoundingBox bbox) {
		this.manager = manager;
		this.bbox = bbox;
	}

	public final void run() {
		GeomManager mgr = manager;
		LatLng ref = bbox.centerAtZoom(mgr.zoomLevel);
		List keys = mgr.tileKeysAround(ref.latitude.doubleValue(), ref.longitude.doubleValue());
		/*
		 * Start finding out which tiles we need.
		 */
		int[] range = TileMath.tileRange(bbox, mgr.zoomLevel);
		int x0 = range[0];
		int y0 = range[1];
		int x1 = range[2];
		int y1 = range[3];

		final ArrayList loads = new ArrayList();
		for (int i = x0; i <= x1; i++) {
			for (int j = y0; j <= y1; j++) {
				String key = TileMath.quadKey(i, j, mgr.zoomLevel);
				boolean found = keys.remove(key) ;
				if (!found) {
					throw new GeomException("bbox exceeds primary cache");
				}
				if (!mgr.tileTimestamps.containsKey(key)) {
					loads.add(key);
				}
			}
		}
		if (loads.size() > 0) {
			CompletionTracker completionTracker = new CompletionTracker(loads);
			completionTracker.listener = new CompletionTracker.CompletionListener() {
				public final void onFinished(int totalCount) {
					GeomManager mgr = manager;
					synchronized (mgr.listeners) {
						Iterator i = mgr.listeners.iterator();
						while (i.hasNext()) {
							if (i.next() == completionTracker) {
								i.remove();
								break;
							}
						}
					}
					/*
					 * Handle any keys still left to round out the manager's
					 * working set, whether or not some tracked tiles expired.
					 */
					manager.requestTiles(keys);
				}
			};
			mgr.addListener(completionTracker);
			mgr.requestTiles(loads);
		}
		else {

			/*
			 * Handle any keys still left to round out the manager's working
			 * set.
			 */
			mgr.requestTiles(keys);
		}
	}
}
