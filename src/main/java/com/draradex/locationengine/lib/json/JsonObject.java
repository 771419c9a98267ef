/*
 * Typed lookup of named values in a parsed JSON object, as read by JsonModelLoader.
 */
package com.draradex.locationengine.lib.json;

public interface JsonObject {
	int getInt(String name);
	double getDouble(String name);
	JsonArray getArray(String name);
}
