package com.draradex.locationengine.lib.json;

public final class JsonArrays {
	public static int[] toIntArray(JsonArray array) {
		int length = array != null ? array.length() : 0;
		int[] output = new int[length];
		
		for (int i = 0; i < length; i++) {
			int value = array.getInt(i);
			output[i] = value;
		}
		
		return output;
	}
	
	public static double[] toDoubleArray(JsonArray array) {
		int length = array != null ? array.length() : 0;
		double[] output = new double[length];
		
		for (int i = 0; i < length; i++) {
			double value = array.getDouble(i);
			output[i] = value;
		}
		
		return output;
	}
}
