package com.draradex.locationengine.lib.machineLearning;

/**
 * A classifier whose score is split between exactly two ids, categoryA and categoryB.
 */
public abstract class FeaturePairModel extends Classifier
{
	final int categoryA;
	final int categoryB;

	public FeaturePairModel(int typeCode, int order, int categoryA, int categoryB)
	{
		super(typeCode, order);
		this.categoryA = categoryA;
		this.categoryB = categoryB;
	}
}
