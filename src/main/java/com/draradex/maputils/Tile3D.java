/*
 * Serializable tile index: x and y count 256-pixel tiles at zoom level z, as set by
 * TileMath.latLngToTile.
 */
package com.draradex.maputils;

import java.io.Serializable;

public final class Tile3D implements Serializable{

    public int x;
	public int y;
	public int z;
	
	@Override
	public final String toString() {
		return "Tile3D [x=" + x + ", y=" + y + ", z=" + z + "]";
	}

}
