package com.draradex.geom;

/**
 * onSuccess also fires immediately, on the requesting thread, when the tile is already cached.
 */
public interface DownloadListener {

	/**
	 * Called when a tile is available in the cache.
	 *
	 * @param tileId
	 * 		The ID of the tile that is available.
	 */
	void onSuccess(final String tileId);

	/**
	 * Called when a tile could not be downloaded.
	 *
	 * @param tileId
	 * 		The ID of the tile that failed to download.
	 */
	void onFailure(final String tileId);
}
