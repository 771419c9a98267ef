package com.draradex.locationengine.lib.machineLearning;

/**
 * A classifier whose score is split between exactly two ids, featureA and featureB.
 */
public abstract class FeaturePairModel extends Classifier
{
	final int featureA;
	final int featureB;

	public FeaturePairModel(int typeCode, int order, int featureA, int featureB)
	{
		super(typeCode, order);
		this.featureA = featureA;
		this.featureB = featureB;
	}
}
