/*
 * Scores one category pair with logistic regression. A bias plus the weighted features from a
 * FeatureExtractor is scaled by generalization and passed through the sigmoid, splitting 1 between
 * categoryA and categoryB.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.HashMap;
import java.util.Map;

public final class LogisticModel extends FeaturePairModel
{
	private double bias;

	private int[] featureIndices;

	private double[] coefficients;

	public LogisticModel(int categoryCount, int windowMs, int categoryA, int categoryB, double bias, int[] featureIndices,
			double[] coefficients)
	{
		super(categoryCount, windowMs, categoryA, categoryB);

		this.bias = bias;

		// Each feature index is paired with the coefficient at the same position.
		if (featureIndices.length != coefficients.length)
		{
			throw new IllegalArgumentException("features and coefficients must be the same length");
		}

		this.featureIndices = featureIndices;
		this.coefficients = coefficients;
	}

	@Override
	public final Map predict(FeatureExtractor extractedFeatures, double generalization)
	{
		Double y = bias;

		for (int f = 0; f < this.featureIndices.length; f++)
		{
			int featureIndex = this.featureIndices[f];
			double coefficient = coefficients[f];

			Double featureValue = extractedFeatures.getFeature(featureIndex);

			// A missing or NaN feature makes predict return null, which GreedyPairModel treats as
			// a failed prediction.
			if (featureValue == null || Double.isNaN(featureValue))
			{
				// all features are needed
				y = null;
				break;
			}

			y += coefficient * featureValue;
		}

		Map scores = null;

		if (y != null)
		{
			// Example: bias 0, coefficient 2, feature 0.5 and generalization 1 give y = 1 and a
			// sigmoid of 0.731, so categoryB gets 0.731 and categoryA 0.269. A generalization of 0
			// always gives 0.5 each.
			y = y.doubleValue() * generalization;

			y = 1 / (1 + Math.exp(-y));

			scores = new HashMap();

			// categoryA gets the complement, so the two scores sum to 1.
			scores.put(this.categoryA, 1 - y);
			scores.put(this.categoryB, y);
		}

		return scores;
	}
}
