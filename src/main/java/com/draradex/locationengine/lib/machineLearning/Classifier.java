/*
 * Base for models that turn a FeatureExtractor's features into a map of category scores;
 * subclasses implement predict.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.Map;

public abstract class Classifier
{
	private final int categoryCount;
	public final int windowMs;

	public Classifier(int categoryCount, int windowMs)
	{
		this.categoryCount = categoryCount;
		this.windowMs = windowMs;
	}

	public abstract Map predict(FeatureExtractor extractedFeatures, double generalization);
}
