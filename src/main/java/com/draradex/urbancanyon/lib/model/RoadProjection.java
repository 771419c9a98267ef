/*
 * Holds a position together with the road segment and node it belongs to, and only stores and
 * prints them.
 */
package com.draradex.urbancanyon.lib.model;

public final class RoadProjection extends LatLonAlt
{
    public final RoadSegment segment;
    public final RoadNode node;

    public RoadProjection(RoadSegment segment, RoadNode node, LatLonAlt lla)
    {
        super(lla);
        this.segment = segment;
        this.node = node;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("RoadProjection{");
        // Prints the whole segment and node through their own toString, so the nodes appear nested
        // inside the segment text.
        builder.append("segment=").append(this.segment);
        builder.append(", node=").append(this.node);
        builder.append("} ");
        builder.append(super.toString());
        return builder.toString();
    }
}
