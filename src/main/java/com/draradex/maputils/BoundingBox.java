/*
 * Mutable latitude/longitude box that grows to take in points or other boxes. All four edges start
 * null and are set together by the first point, after which includePoint only widens them;
 * centerAtZoom projects the corners through TileMath to find a midpoint.
 */
package com.draradex.maputils;

import java.util.Objects;

public class BoundingBox
{
    /**
     * left and right hold longitudes, bottom and top latitudes.
     */
    public Double left;
    public Double bottom;
    public Double right;
    public Double top;

    public BoundingBox()
    {
    }

    public BoundingBox(final BoundingBox box)
    {
        this.left = box.left;
        this.bottom = box.bottom;
        this.right = box.right;
        this.top = box.top;
    }

    public final void include(final BoundingBox box)
    {
        // Feeding the top-left and bottom-right corners of the other box is enough to cover it.
        includePoint(box.top, box.left);
        includePoint(box.bottom, box.right);
    }

    public final void includePoint(final Double lat, final Double lng)
    {
        // The first point makes a zero-size box, so bottom equals top and left equals right from
        // then on until widened.
        if ((left == null) && (bottom == null) && (right == null) && (top == null))
        {
            left = right = lng;
            bottom = top = lat;
        }
        else
        {
            // A point can move at most one latitude edge, since bottom never exceeds top. Example:
            // with bottom 10 and top 20, latitude 5 sets bottom to 5 and latitude 15 changes
            // nothing.
            if (lat < bottom)
            {
                bottom = lat;
            }
            else if (lat > top)
            {
                top = lat;
            }

            if (lng < left)
            {
                left = lng;
            }
            else if (lng > right)
            {
                right = lng;
            }
        }
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean result = false;
        if (obj instanceof BoundingBox)
        {
            final BoundingBox other = (BoundingBox) obj;
            // Objects.equals compares the Double edges by value and counts two nulls as equal, so
            // two empty boxes are equal.
            result = (Objects.equals(top, other.top) && Objects.equals(left, other.left) && Objects.equals(bottom, other.bottom) && Objects.equals(right, other.right));
        }
        return result;
    }

    public final LatLng centerAtZoom(final int zoom)
    {
        // The midpoint is taken between projected corner pixels at the given zoom and converted
        // back, so its latitude follows the map projection rather than the average of top and
        // bottom.
        final PixelPoint p1 = TileMath.latLngToPixel(top.doubleValue(), left.doubleValue(), zoom);
        final PixelPoint p2 = TileMath.latLngToPixel(bottom.doubleValue(), right.doubleValue(), zoom);

        return TileMath.pixelToLatLng(p1.x + ((p2.x - p1.x) / 2), p1.y + ((p2.y - p1.y) / 2), zoom);
    }

    @Override
    public String toString()
    {
        return "BoundingBox [top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + "]";
    }

}
