/*
 * Tracks a set of tile ids and reports once all of them are done. Each of the expiry, cache-hit
 * and release callbacks removes its tile from the pending set. Only expiry adds to the running
 * total of removed items. Duplicate ids in the constructor list collapse into one set entry.
 */
package com.draradex.geom;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CompletionTracker implements GeomListener {
	int total;
	CompletionListener listener;
	Set pending = Collections.synchronizedSet(new HashSet());

	public CompletionTracker(List tileIds) {
		pending.addAll(tileIds);
	}

	@Override
	public final void onExpired(String tileId, int removed) {
		total += removed;
		removePending(tileId);
	}

	private void removePending(String tileId) {
		synchronized (pending) {
			int found = 0;
			for (Iterator i = pending.iterator(); i.hasNext();) {
				if (tileId.equals(i.next())) {
					++found;
					i.remove();
					break;
				}
			}
			// The callback fires only on the call that empties the set. Unknown or repeated ids
			// find nothing, so no extra callback follows. An empty starting list never fires.
			if ((found > 0) && (pending.size() == 0) && (listener != null)) {
				listener.onFinished(total);
			}
		}
	}

	@Override
	public final void onCacheHit(String tileId) {
		removePending(tileId);
	}

	@Override
	public final void onRelease(String tileId) {
		removePending(tileId);
	}

	public interface CompletionListener {
		public void onFinished(int totalCount);
	}
}
