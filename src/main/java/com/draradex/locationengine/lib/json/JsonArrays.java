/*
 * Copies a JsonArray into a primitive int or double array, element by element in index order.
 */
package com.draradex.locationengine.lib.json;

public final class JsonArrays {
	public static int[] toIntArray(JsonArray array) {
		// A null array yields an empty result, so no element is read and no exception is thrown.
		int length = array != null ? array.length() : 0;
		int[] output = new int[length];
		
		for (int i = 0; i < length; i++) {
			output[i] = array.getInt(i);
		}
		
		return output;
	}
	
	public static double[] toDoubleArray(JsonArray array) {
		int length = array != null ? array.length() : 0;
		double[] output = new double[length];
		
		for (int i = 0; i < length; i++) {
			output[i] = array.getDouble(i);
		}
		
		return output;
	}
}
