/*
 * Holds a road graph node: a position tagged with a node id.
 */
package com.draradex.urbancanyon.lib.model;

public final class RoadNode extends LatLonAlt
{
    public final Long nodeId;

    public RoadNode(Long nodeId, LatLonAlt lla)
    {
        super(lla);
        this.nodeId = nodeId;
    }

    /**
     * Equality and hashing use only nodeId, so nodes at different positions with the same id are
     * equal, and a null nodeId throws here.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof RoadNode)
            return this.nodeId.equals(((RoadNode) obj).nodeId);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        return this.nodeId.hashCode();
    }

    @Override
    public String toString()
    {
        return "RoadNode{nodeId=" + this.nodeId + "} " + super.toString();
    }
}
