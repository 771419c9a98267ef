package com.draradex.maputils;

/**
 * A point in pixel coordinates.
 */
public class PixelPoint {

    public int x;
    public int y;

    public PixelPoint() {
    }
}
