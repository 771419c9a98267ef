/*
 * Read-only, index-based access to a parsed JSON array, with one getter per element type.
 */
package com.draradex.locationengine.lib.json;

public interface JsonArray {
	int length();
	int getInt(int index);
	double getDouble(int index);
	JsonObject getObject(int index);
}
