/*
 * Serializable tile holding its name, its version, its parsed nodes and segments, and its zip
 * entries keyed by entry name.
 */
package com.draradex.geom;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class GeomTile implements Serializable {
	public String name;
	public Long version;
	List nodes;
	List segments;

	Map files;

	public List getSegments() {
		return segments;
	}

}
