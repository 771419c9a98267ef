package com.draradex.geom;

import java.io.InputStream;

/**
 * Implementations fill the tile's fields. ProtobufGeomParser wraps any failure in GeomException.
 */
public interface GeomParser {

	/**
	 * Implement to parse a {@link GeomTile} from an {@link InputStream}.
	 */
	void parse(final GeomTile tile, final InputStream inputStream);
}
