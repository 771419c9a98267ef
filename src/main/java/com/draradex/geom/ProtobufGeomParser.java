/*
 * Reads length-delimited Geom messages until the stream ends, which is when parseDelimitedFrom
 * returns null. It fills the tile's node and segment lists from them. A segment names its end
 * nodes by their index in the list built so far, so both nodes must come earlier in the stream.
 * Any error, including a bad index, is rethrown as GeomException and leaves the tile's lists
 * unchanged.
 */
package com.draradex.geom;

import com.draradex.protobuf.DraradexProtobuf;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ProtobufGeomParser implements GeomParser {
	@Override
	public final void parse(GeomTile tile, InputStream fin) {
		try {
			List<Node> nodes = new ArrayList<Node>();
			List<Segment> segments = new ArrayList<Segment>();
			for (DraradexProtobuf.Geom geom = DraradexProtobuf.Geom.parseDelimitedFrom(fin); (geom != null); geom = DraradexProtobuf.Geom.parseDelimitedFrom(fin)) {
				DraradexProtobuf.Geom.GeomType type = geom.getType();
				switch (type) {
				case NODE: {
					Node node = new Node();
					node.nodeId = (geom.getNodeId());
					// The stream holds scaled integers. A coordinate of 4512345678 becomes
					// 45.12345678, and a speed or elevation of 1234 becomes 123.4.
					node.latitude = (geom.getNodeLat() / 100000000.0);
					node.longitude = (geom.getNodeLon() / 100000000.0);
					node.elevation = (geom.getNodeElevation() / 10.0f);
					nodes.add(node);
					break;
				}
				case SEGMENT: {
					Segment segment = new Segment();
					Node start = nodes.get(geom.getSegmentStartNodeIndex());
					Node end = nodes.get(geom.getSegmentEndNodeIndex());
					Long startId = start.nodeId;
					Long endId = end.nodeId;
					segment.segmentId = GeomManager.hashKey(startId, endId);
					segment.startNodeId = startId;
					segment.startNode = start;
					segment.endNodeId = endId;
					segment.endNode = end;
					segment.speed = (geom.getSegmentSpeed() / 10.0f);
					segments.add(segment);
					break;
				}
				default:
					break;
				}
			}
			tile.nodes = nodes;
			tile.segments = segments;
		} catch (Exception ioe) {
			throw new GeomException(ioe);
		}
	}
}
