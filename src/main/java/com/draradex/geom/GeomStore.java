package com.draradex.geom;

import com.draradex.logging.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base class for cache store that saves tiles into a directory on the file system.
 */
public abstract class GeomStore implements TileCacheStore {
	File cacheDir;
	/**
	 * Tile IDs queued or downloading. Guards requestTile against queueing the same tile twice.
	 */
	Set activeDownloads = Collections.synchronizedSet(new HashSet());
	/**
	 * A single worker thread, so downloads run one at a time in request order.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	String cachePath;
	String baseUrl;

	public GeomStore(String cachePath, String baseUrl) {
		this.cachePath = cachePath;
		// Guarantees a trailing separator, e.g. "tiles" becomes "tiles/".
		if (!this.cachePath.endsWith("/")) {
			this.cachePath += "/";
		}
		this.baseUrl = baseUrl;
	}

	/**
	 * Ensure a directory exists and return the File object to it.
	 */
	public File ensureDirectory(final String path) {
		File dir = new File(path);
		// The result of mkdirs is ignored, so the File is returned whether or not the directory
		// exists.
		dir.mkdirs();
		return dir;
	}


	/**
	 * Download a tile file over HTTP into the destination, retrying up to five times on I/O errors.
	 * The data is first written to a ".part" file which is renamed once complete.
	 */
	final void downloadFile(File dir, File destination, String tileId, int retryCount) throws IOException, InterruptedException {
		try {
			InputStream in = null;
			HttpURLConnection con = null;
			try {
				// The remote name mirrors the local file name, e.g. baseUrl + "/abc.zip".
				URL url = new URL(baseUrl + "/" + destination.getName());
				con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				// 600000 ms is ten minutes, for connecting and for each read.
				con.setConnectTimeout(600000);
				con.setReadTimeout(600000);
				in = con.getInputStream();

				// Data goes to a temporary file so a partial transfer never appears under the .zip
				// name that getTile and requestTile test for.
				File part = new File(dir, tileId + ".part");
				if (part.exists()) {
					part.delete();
				}

				FileOutputStream out = new FileOutputStream(part);
				try {
					byte[] buf = new byte[4096];
					for (int read = in.read(buf); (read != -1); read = in.read(buf)) {
						out.write(buf, 0, read);
					}
					out.flush();
					out.close();
					in.close();
					part.renameTo(destination);
				} finally {
					out.close();
					in.close();
				}
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		} catch (IOException ioe) {
			ErrorLogger.log("MulticastStorageService", ioe);
			// retryCount starts at 0, so a tile gets at most six attempts, one second apart,
			// before the last IOException propagates.
			if (retryCount < 5) {
				Thread.sleep(1000);
				downloadFile(dir, destination, tileId, ++retryCount);
			} else {
				throw ioe;
			}
		} finally {
			// This runs on every path, including each nested retry, so no .part file is left after
			// success or failure.
			File part = new File(dir, tileId + ".part");
			if (part.exists()) {
				part.delete();
			}
		}
	}

	/**
	 * Get tile from cache store.
	 *
	 * @param tileId
	 * 		The ID of the tile to get.
	 * @return The tile read from the cache, or null if the tile is not in cache.
	 * @throws GeomException
	 * 		If a runtime exception occurs.
	 */
	@Override
	public final GeomTile getTile(String tileId) {
		final File dir = getCacheDir();
		if (dir != null) {
			try {
				File zipFile = new File(dir, tileId + ".zip");
				if (zipFile.exists()) {
					FileInputStream fin = new FileInputStream(zipFile);
					ZipInputStream zin = new ZipInputStream(fin);
					try {
						ProtobufGeomParser parser = new ProtobufGeomParser();
						Map files = new HashMap();
						for (ZipEntry e = zin.getNextEntry(); (e != null); e = zin.getNextEntry()) {
							// Each entry name splits at its first dot: "roads.pb" gives name
							// "roads" and type "pb". A name without a dot throws and surfaces as
							// GeomException. Duplicate names keep the last entry.
							String dataName = e.getName();
							int nameEnd = dataName.indexOf(".");
							String name = dataName.substring(0, nameEnd);
							String type = dataName.substring(nameEnd + 1);

							ZipTile file = new ZipTile(zipFile, parser, type);
							file.name = name;
							files.put(name, file);
						}

						GeomTile tile = new GeomTile();
						tile.name = tileId;
						tile.files = files;
						return tile;
					} finally {
						zin.close();
						fin.close();
					}
				}
			} catch (Exception e) {
				throw new GeomException(e);
			}
		}
		// null when there is no cache directory or the tile's zip does not exist.
		return null;
	}

	/**
	 * List the keys for all entries in the cache store.
	 *
	 * @return List of keys (tileIds) in the cache, or null if the store is empty.
	 */
	@Override
	public final List listKeys() {
		final File dir = getCacheDir();
		if (dir != null) {
			String[] fileNames = dir.list();
			int numFiles = (fileNames != null) ? fileNames.length : 0;
			if (numFiles > 0) {
				List keys = new ArrayList(numFiles);
				for (int i = 0; i < numFiles; i++) {
					String fileName = fileNames[i];
					int pos;
					// The key is the text before the first ".zip", e.g. "abc.zip" gives "abc".
					// Other files are skipped, so a directory without zips yields an empty list
					// rather than null.
					if ((pos = fileName.indexOf(".zip")) != -1) {
						String key = fileName.substring(0, pos);
						keys.add(key);
					}
				}
				return keys;
			}
		}
		return null;
	}

	/**
	 * Get the File object representing the cache directory, creating the directory if needed.
	 */
	public File getCacheDir() {
		if (cacheDir == null) {
			cacheDir = ensureDirectory(cachePath);
		}
		return cacheDir;
	}

	/**
	 * Whether the network is currently available for downloading tiles.
	 */
	public abstract boolean isNetworkAvailable();

	/**
	 * Check whether the server holds a newer version of a cached tile.
	 *
	 * @param tileId
	 * 		The ID of the tile to check.
	 * @return true if the server copy is newer than the cached one, false otherwise or on error.
	 */
	@Override
	public final boolean canEvict(String tileId) {
		final File dir = getCacheDir();
		if (dir != null) {
			File zipFile = new File(dir, tileId + ".zip");
			// Without a cached copy or a network there is nothing to compare, so the answer is
			// false.
			if (zipFile.exists() && isNetworkAvailable()) {
				try {
					HttpURLConnection con = null;
					try {
						URL url = new URL(baseUrl + "/" + zipFile.getName());
						con = (HttpURLConnection)url.openConnection();
						con.setRequestMethod("HEAD");
						con.setConnectTimeout(600000);
						con.setReadTimeout(600000);
						con.connect();
						// Non-200 responses report no update. A missing Last-Modified header reads
						// as 0 and so also reports none.
						if (con.getResponseCode() != 200 || con.getLastModified() <= zipFile.lastModified()) {
							return false;
						}
					} finally {
						if (con != null) {
							con.disconnect();
						}
					}
					return true;
				} catch (Exception e) {
					ErrorLogger.log("MulticastStorageService", e);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Get the last-modified time of a tile.
	 *
	 * @param tileId
	 * 		The ID of the tile to get the time for.
	 * @return The last-modified time of the cached tile, or -1 if the tile is not in cache.
	 */
	@Override
	public final long getTimestamp(String tileId) {
		final File dir = getCacheDir();
		if (dir != null) {
			File zipFile = new File(dir, tileId + ".zip");
			if (zipFile.exists()) {
				return zipFile.lastModified();
			}
		}
		return -1L;
	}

	/**
	 * Request a tile and call the listener when the tile is available in the cache.
	 *
	 * @param tileId
	 * 		The ID of the tile to request.
	 */
	@Override
	public final void requestTile(final String tileId, final DownloadListener listener) {
		final File dir = getCacheDir();
		if (dir != null) {
			final File zipFile = new File(dir, tileId + ".zip");
			if (zipFile.exists()) {
				// Already cached: the listener is called at once on the caller's thread.
				listener.onSuccess(tileId);
			} else if (!activeDownloads.contains(tileId)) {
				activeDownloads.add(tileId);
				executor.execute(new Runnable() {
					@Override
					public final void run() {
						try {
							if (isNetworkAvailable()) {
								downloadFile(dir, zipFile, tileId, 0);
								if (listener != null) {
									listener.onSuccess(tileId);
								}
							} else {
								activeDownloads.remove(tileId);
								if (listener != null) {
									listener.onFailure(tileId);
								}
							}
						} catch (Exception e) {
							ErrorLogger.log("MulticastStorageService", e);
							activeDownloads.remove(tileId);
							if (listener != null) {
								listener.onFailure(tileId);
							}
						} finally {
							// Iterating a synchronized set must hold its lock. Removal happens in
							// finally so that a failed tile can be requested again; on failure it
							// also happens before onFailure, whose listeners may request it at once.
							synchronized (activeDownloads) {
								for (Iterator i = activeDownloads.iterator(); i.hasNext(); ) {
									if (tileId.equals(i.next())) {
										i.remove();
										break;
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Delete tile from cache store.
	 *
	 * @param tileId
	 * 		The ID of the tile to delete.
	 */
	@Override
	public final void deleteTile(final String tileId) {
		final File dir = getCacheDir();
		if (dir != null) {
			File zipFile = new File(dir, tileId + ".zip");
			zipFile.delete();
		}
	}

	@Override
	public final void setLastSweepTime(long sweepTime) {
		final File dir = getCacheDir();
		if (dir != null) {
			try {
				File sweepFile = new File(dir, "geom.pid");
				// The file is overwritten with the decimal sweep time, e.g. "12345".
				if (sweepFile.exists() || sweepFile.createNewFile()) {
					FileOutputStream fout = new FileOutputStream(sweepFile, false);
					PrintWriter writer = new PrintWriter(fout);
					try {
						writer.write(String.valueOf(sweepTime));
						writer.flush();
					} finally {
						fout.close();
						writer.close();
					}
				}
			} catch (Exception e) {
				ErrorLogger.log("MulticastStorageService", e);
			}
		}
	}

	@Override
	public final long getLastSweepTime() {
		final File dir = getCacheDir();
		if (dir != null) {
			File sweepFile = new File(dir, "geom.pid");
			if (sweepFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(sweepFile);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						byte[] b = new byte[4096];
						for (int n = fis.read(b); n != -1; n = fis.read(b)) {
							out.write(b, 0, n);
						}
						out.flush();
						// The whole file must parse as a long. Any failure is logged and falls
						// through to the directory's modification time.
						return Long.valueOf(new String(out.toByteArray()));
					} finally {
						out.close();
						fis.close();
					}
				} catch (Exception e) {
					ErrorLogger.log("MulticastStorageService", e);
				}
			}
			return dir.lastModified();
		}
		// -1 only when no cache directory is available.
		return -1L;
	}

	@Override
	public final long getCacheSize() {
		final File dir = getCacheDir();
		if (dir != null) {
			String[] fileNames = dir.list();
			int numFiles = (fileNames != null) ? fileNames.length : 0;
			if (numFiles > 0) {
				long totalSize = 0L;
				for (int i = 0; i < numFiles; i++) {
					// Counts every file in the directory, including geom.pid and any .part file
					// being written.
					totalSize += (new File(dir, fileNames[i])).length();
				}
				return totalSize;
			} else {
				return 0;
			}
		}
		return -1;
	}
}
