/*
 * Serializable directed segment between two nodes. It holds both node ids and both Node objects, a
 * speed, and incoming and outgoing lists. toString prints every field.
 */
package com.draradex.geom;

import java.io.Serializable;
import java.util.List;

public final class Segment implements Serializable {
	public Long segmentId;
	public Long startNodeId;
	public Long endNodeId;

	public Float speed;
	
	public Node startNode;
	public Node endNode;
	
	public List incoming;
	public List outgoing;

	@Override
	public final String toString() {
		return "Segment [segmentId=" + segmentId + ", startNodeId=" + startNodeId + ", endNodeId=" + endNodeId + ", speed=" + speed + ", startNode=" + startNode + ", endNode=" + endNode+ ", incoming=" + incoming+ ", outgoing=" + outgoing+ "]";
	}
}
