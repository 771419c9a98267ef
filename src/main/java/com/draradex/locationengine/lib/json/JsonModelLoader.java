/*
 * Builds a GreedyPairModel from JSON text: a subclass supplies the parsing through getObject, and
 * parseModel reads the shared settings and then one LogisticModel per entry of the "m" array,
 * keeping their order.
 */
package com.draradex.locationengine.lib.json;

import com.draradex.locationengine.lib.machineLearning.GreedyPairModel;
import com.draradex.locationengine.lib.machineLearning.LogisticModel;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonModelLoader {
	
	public abstract JsonObject getObject(String text);
	
	/**
	 * Static and never assigned in this class; it stays null until other code stores a subclass
	 * instance here.
	 */
	public static JsonModelLoader instance;
	
	public final GreedyPairModel parseModel(String text) {
		JsonObject jsonObject = getObject(text);
		int numCategories = jsonObject.getInt("r");
		int windowMs = jsonObject.getInt("s");
		JsonArray modelArray = jsonObject.getArray("m");
		
		List<LogisticModel> models = new ArrayList<LogisticModel>();
		
		for (int i = 0; i < modelArray.length(); i++) {
			JsonObject modelObject = modelArray.getObject(i);
			int categoryA = modelObject.getInt("a");
			int categoryB = modelObject.getInt("b");
			double initialWeight = modelObject.getDouble("i");
			// If getArray returns null for "f" or "c", JsonArrays turns it into an empty array.
			int[] features = JsonArrays.toIntArray(modelObject.getArray("f"));
			double[] coefficients = JsonArrays.toDoubleArray(modelObject.getArray("c"));
			// Every LogisticModel receives the same numCategories and windowMs that the returned
			// GreedyPairModel gets.
			models.add(new LogisticModel(numCategories, windowMs, categoryA, categoryB, initialWeight, features, coefficients));
		}
		
		return new GreedyPairModel(numCategories, windowMs, models);
	}
}
