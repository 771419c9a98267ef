/*
 * Loads a tile's segments lazily. The first getSegments call that finds none opens the ZIP file
 * and scans its entries in order for the one named after the tile plus the suffix. It hands that
 * stream to the parser, which fills in the tile; later calls return what the parser stored.
 */
package com.draradex.geom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ZipTile extends GeomTile to overload getSegments() to load content
 * from its entry within an enclosing ZIP file, parsed on demand.
 *
 */
public final class ZipTile extends GeomTile {

	File zipFile;
	GeomParser loader;
	String suffix;

	public ZipTile(File zipFile, GeomParser loader, String suffix) {
		this.zipFile = zipFile;
		this.loader = loader;
		this.suffix = suffix;
	}

	public final List getSegments() {

		List segments = super.getSegments();
		if (segments == null) {
			InputStream in = openZipEntry();
			loader.parse(this, in);
			segments = super.getSegments();
		}
		return segments;

	}

	private InputStream openZipEntry() {

		FileInputStream in = null;
		try {
			// Example: a tile named a1 with suffix geo is read from the entry a1.geo.
			String entryName = name + "." + suffix;
			in = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry e = zin.getNextEntry();
			while (e != null) {
				if (entryName.equals(e.getName())) {
					return zin;
				}
				e = zin.getNextEntry();
			}
			return zin;

		}
		catch (IOException e) {
			// On a read failure, the file stream is closed before the error is rethrown as
			// GeomException.
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException ignored) {
			}
			throw new GeomException(e);
		}
	}
}
