package com.draradex.locationengine.lib.machineLearning;

import java.util.Map;

public abstract class Classifier
{
	private final int typeCode;
	public final int order;

	public Classifier(int typeCode, int order)
	{
		this.typeCode = typeCode;
		this.order = order;
	}

	/**
	 * Maps each scored id to its weight; the implementations here return null when a needed
	 * feature is unavailable.
	 */
	public abstract Map predict(FeatureExtractor x, double generalization);
}
