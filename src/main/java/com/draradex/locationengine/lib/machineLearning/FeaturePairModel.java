package com.draradex.locationengine.lib.machineLearning;

/**
 * A classifier whose score is split between exactly two ids, categoryA and categoryB.
 */
public abstract class FeaturePairModel extends Classifier
{
	final int categoryA;
	final int categoryB;

	public FeaturePairModel(int categoryCount, int windowMs, int categoryA, int categoryB)
	{
		super(categoryCount, windowMs);
		this.categoryA = categoryA;
		this.categoryB = categoryB;
	}
}
