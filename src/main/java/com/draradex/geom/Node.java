/*
 * Serializable point holding an id, plus the latitude, longitude and elevation as decoded by the
 * parser. toString prints all four.
 */
package com.draradex.geom;

import java.io.Serializable;

public final class Node implements Serializable {
	public Long nodeId;
	public Double latitude;
	public Double longitude;
	public Float elevation;

	@Override
	public final String toString() {
		return "Node [nodeId=" + nodeId + ", latitude=" + latitude + ", longitude=" + longitude + ", elevation=" + elevation + "]";
	}
}
