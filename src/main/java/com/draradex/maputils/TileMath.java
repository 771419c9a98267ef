/*
 * Map math on a Web Mercator grid of 256-pixel tiles. latLngToPixel and pixelToLatLng convert
 * between degrees and pixels spanning 0 to 256·2^zoom − 1, and tile methods divide or multiply
 * those pixels by 256. tileBounds, tileRange and boundingBoxAround build on these conversions with
 * BoundingBox and LatLng carrying results; quadKey encodes tile indices and haversineDistance
 * gives great-circle meters.
 */
package com.draradex.maputils;

public final class TileMath
{
    public static BoundingBox boundingBoxAround(final double lat, final double lng, final double range)
	{
		// The range argument is in meters, matching this radius.
		final double earth_radius = 6371008.0; // meters

		final double rad_to_deg = 180.0 / Math.PI;
		final double deg_to_rad = Math.PI / 180.0;

		// A degree of longitude shrinks by cos(lat), so the longitude offset grows toward the
		// poles and is set to 0 at exactly ±90. Example: range 1000 gives lat_diff ≈ 0.008993
		// degrees, and lng_diff ≈ 0.017986 at latitude 60.
		final double lng_diff = (lat != 90.0 && lat != -90.0) ? rad_to_deg * range / (earth_radius * Math.cos(lat * deg_to_rad)) : 0.0;
		final double lat_diff = rad_to_deg * (range / earth_radius);

		final BoundingBox result = new BoundingBox();
		// Two opposite corners fully define the box.
		result.includePoint(lat - lat_diff, lng - lng_diff);
		result.includePoint(lat + lat_diff, lng + lng_diff);
		return result;
	}
    
    public static BoundingBox tileBounds(final int tileX, final int tileY, final int zoomLevel)
    {
    	final BoundingBox result = new BoundingBox();
    	
    	final PixelPoint tileOrigin = new PixelPoint();
    	// Each tile is 256 pixels wide, so tile indices times 256 give its top-left pixel.
    	tileOrigin.x = 256 * tileX;
    	tileOrigin.y = 256 * tileY;
    	
    	final LatLng latLngUpperLeft = pixelToLatLng(tileOrigin.x, tileOrigin.y, zoomLevel);
    	// The far corner is the next tile's origin, one pixel past this tile.
    	final LatLng latLngBottomRight = pixelToLatLng(tileOrigin.x + 256, tileOrigin.y + 256, zoomLevel);
    	
    	result.includePoint(latLngUpperLeft.latitude, latLngUpperLeft.longitude);
    	result.includePoint(latLngBottomRight.latitude, latLngBottomRight.longitude);
    	
    	return result;
    }

    public static int[] tileRange(final BoundingBox box, final int zoomLevel)
    {
        // Layout: xMin, yMin, xMax, yMax, zoom.
        final int[] result = new int[5];
        // Tiles per side; at zoom 3 this is 8.
        final int limit = (int) Math.pow(2.0, zoomLevel);

        // Pixel y grows southward, so the top-left corner gives the smallest x and y tile indices.
        Tile3D p0 = latLngToTile(box.top, box.left, zoomLevel, null);
        Tile3D p1 = latLngToTile(box.bottom, box.right, zoomLevel, null);

        int xMin = p0.x;
        int xMax = p1.x;
        int yMin = p0.y;
        int yMax = p1.y;

        // Clamps the range to valid tile indices 0 to limit - 1.
        xMin = Math.max(xMin, 0);
        xMax = Math.min(xMax, limit - 1);

        yMin = Math.max(yMin, 0);
        yMax = Math.min(yMax, limit - 1);

        result[0] = xMin;
        result[1] = yMin;
        result[2] = xMax;
        result[3] = yMax;
        result[4] = zoomLevel;
        return result;
    }

    private static double clip(final double n, final double minValue, final double maxValue)
    {
        return Math.min(Math.max(n, minValue), maxValue);
    }

    // Digits run from '1' to '4'
    public static String quadKey(final int tx, final int ty, final int zoom)
    {
        final StringBuilder quadKey = new StringBuilder();
        // One digit per zoom level, from the highest bit down; an x bit adds 1 and a y bit adds 2.
        // Example: tx 3, ty 1, zoom 2 gives "24". Zoom 0 gives an empty string.
        for (int i = zoom; i > 0; i--)
        {
            char digit = '1';
            final int mask = 1 << (i - 1);
            if ((tx & mask) != 0)
            {
                digit++;
            }
            if ((ty & mask) != 0)
            {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    public static Tile3D latLngToTile(final double latitude, final double longitude, final int zoom, final Tile3D result)
    {
        final PixelPoint pp = latLngToPixel(latitude, longitude, zoom);
    	// Fills and returns the caller's Tile3D when one is passed, otherwise a new one.
    	final Tile3D tile = (result != null) ? result : new Tile3D();
        // Integer division by 256 turns a pixel into its tile index.
        tile.x = pp.x / 256;
        tile.y = pp.y / 256;
        tile.z = zoom;
        return tile;
    }

    public static String quadKeyOf(final double lat, final double lng)
    {
        // Zoom 15 gives a 15-digit key.
        final int zoomlevel = 15;
        final Tile3D tile = latLngToTile(lat, lng, zoomlevel, null);
        return quadKey(tile.x, tile.y, zoomlevel);
    }

    public static PixelPoint latLngToPixel(final double latitude, double longitude, final int zoom)
    {
		// At exactly ±90 the log term below is infinite, and the final clip maps it to the edge
		// row.
		final double lat = clip(latitude, -90, 90);
		final double lng = clip(longitude, -180, 180);
		
		// Maps longitude -180..180 to 0..1.
		final double x = (lng + 180) / 360; 
	    final double sinLatitude = Math.sin(lat * Math.PI / 180);
	    // y is 0 at the top edge, 0.5 at the equator and 1 at the bottom edge.
	    final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

	    // Map width in pixels; at zoom 15 this is 8388608.
	    final long mapSize = 256L << zoom;
        final PixelPoint result = new PixelPoint();
        // Adding 0.5 rounds to the nearest pixel before truncation. Example: longitude 0 at zoom 0
        // gives 128.5, stored as 128.
        result.x = (int) clip(x * mapSize + 0.5, 0, mapSize - 1);
        result.y = (int) clip(y * mapSize + 0.5, 0, mapSize - 1);
        return result;
    }
    
    public static double haversineDistance(final double lat1, final double lng1, final double lat2, final double lng2)
    {
        if ((Math.abs(lat1) > 90.0) || (Math.abs(lng1) > 180.0) || (Math.abs(lat2) > 90.0) || (Math.abs(lng2) > 180.0))
        {
            // Out-of-range coordinates return -1 instead of a distance.
            return -1.0f;
        }

        // This radius differs from the one in boundingBoxAround.
        final double cEarthRadius = 6372797.560856; // meters

        // (2π / 360) converts degrees to radians.
        final double dLat = ((lat1 - lat2) * ((Math.PI * 2.0f) / 360.0));
        final double dLng = ((lng1 - lng2) * ((Math.PI * 2.0f) / 360.0));

        final double sinDLat = Math.sin(dLat * 0.5f);
        final double sinDLng = Math.sin(dLng * 0.5f);
        final double a = (sinDLat * sinDLat) + Math.cos(lat1 * ((Math.PI * 2.0f) / 360.0)) * Math.cos(lat2 * ((Math.PI * 2.0f) / 360.0)) * (sinDLng * sinDLng);

        // Distance is R·2·asin(√a). Example: one degree of latitude along a meridian gives about
        // 111226 meters with this radius.
        return cEarthRadius * (2.0f * Math.asin(Math.sqrt(a)));
    }

    public static LatLng pixelToLatLng(final int pixelX, final int pixelY, final int zoom)
    {
    	final double mapSize = 256L << zoom;
    	// x is recentered to -0.5..0.5, and y is flipped so north is positive.
    	final double x = (clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
    	final double y = 0.5 - (clip(pixelY, 0, mapSize - 1) / mapSize);

    	final LatLng result = new LatLng();
    	// Inverse of the projection in latLngToPixel. Example: y = 0 gives atan(1) = π/4, so
    	// latitude 90 − 90 = 0.
    	result.latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    	// Pixel 0 maps to longitude -180 and the middle column to 0.
    	result.longitude = 360 * x;
        return result;
    }

}
