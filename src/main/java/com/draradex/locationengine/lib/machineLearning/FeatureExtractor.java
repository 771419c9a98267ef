/*
 * Computes summary features of a window of three-axis samples on demand, keyed by an integer id,
 * and memoises them in featureCache. Ids 0 to 15 read the primary list and ids 100 to 112 read the
 * secondary one. Asking for any id of a group computes and stores the whole group in one pass, so
 * later ids of that group are cache hits. The covariance groups call getFeature for their mean
 * group first, so the order of requests does not matter. When a group lacks enough samples its ids
 * return null, and unknown ids also return null.
 */
package com.draradex.locationengine.lib.machineLearning;

import com.draradex.locationengine.lib.models.data.SensorSample;
import com.draradex.locationengine.lib.models.data.SensorSampleList;

import java.util.HashMap;
import java.util.Map;

// computes and caches features of accelerometer (primary) and gyroscope (secondary) samples
public final class FeatureExtractor
{
	private SensorSampleList primarySamples;

	private SensorSampleList secondarySamples;

	/**
	 * Maps Integer feature ids to Double values; a key present with a null value records that the
	 * feature could not be computed.
	 */
	private Map featureCache = new HashMap();

	public FeatureExtractor(SensorSampleList primarySamples)
	{
		// With no secondary list, ids 100 to 112 all return null.
		this(primarySamples, null);
	}

	public FeatureExtractor(SensorSampleList primarySamples, SensorSampleList secondarySamples)
	{
		this.primarySamples = primarySamples;
		this.secondarySamples = secondarySamples;
	}

	public final Double getFeature(int featureId)
	{
		// containsKey is used instead of get, so cached null results are not recomputed.
		if (!featureCache.containsKey(featureId))
		{
			switch (featureId)
			{
			// accelerometer: mean x, y, z, max, min and mean magnitude, magnitude deviation,
			// length of the mean vector, log continuity
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Two samples are required because the deviation in id 6 divides by len - 1.
				if (primarySamples != null && primarySamples.samples.size() >= 2)
				{
					int len = primarySamples.samples.size();
					SensorSample first = primarySamples.getSample(0);
					double sumX = first.valueX;
					double sumY = first.valueY;
					double sumZ = first.valueZ;
					// firstAbs seeds max and min, and later magnitudes are measured as offsets
					// from it.
					double firstAbs = Math.sqrt(sumX * sumX + sumY * sumY + sumZ * sumZ);
					double sumDiff = 0.0;
					double sumDiff2 = 0.0;
					double max = firstAbs;
					double min = firstAbs;

					for (int i = 1; i < len; i++)
					{
						SensorSample sample = primarySamples.getSample(i);
						double x = sample.valueX;
						double y = sample.valueY;
						double z = sample.valueZ;

						sumX += x;
						sumY += y;
						sumZ += z;

						double valueAbs = Math.sqrt(x * x + y * y + z * z);
						max = Math.max(max, valueAbs);
						min = Math.min(min, valueAbs);

						// magnitudes are accumulated relative to the first one
						double diff = valueAbs - firstAbs;
						sumDiff += diff;
						sumDiff2 += diff * diff;
					}

					// Adding firstAbs back turns the mean offset into the mean magnitude. Example:
					// magnitudes 1 and 3 give firstAbs 1, sumDiff 2 and sumDiff2 4, so mean = 2/2
					// + 1 = 2 and id 6 = sqrt((4 - 4/2) / 1) = sqrt(2).
					double mean = sumDiff / len + firstAbs;
					double invLen = 1.0 / len;
					double meanX = sumX * invLen;
					double meanY = sumY * invLen;
					double meanZ = sumZ * invLen;
					// Length of the averaged vector: it equals the mean magnitude when all samples
					// point the same way, and it shrinks as their directions vary.
					double vectorLength = Math.sqrt(meanX * meanX + meanY * meanY + meanZ * meanZ);

					featureCache.put(0, meanX);
					featureCache.put(1, meanY);
					featureCache.put(2, meanZ);
					featureCache.put(3, max);
					featureCache.put(4, min);
					featureCache.put(5, mean);
					featureCache.put(6, Math.sqrt((sumDiff2 - sumDiff * sumDiff / len) / (len - 1)));
					featureCache.put(7, vectorLength);
					// Both clamps avoid a division by zero and the log of zero. Example: identical
					// samples make vectorLength equal mean, so 1 - 1 = 0 is clamped to 1e-16 and
					// the feature becomes -ln(1e-16), about 36.8.
					featureCache.put(8, -Math.log(Math.max(1e-16, 1.0 - vectorLength / Math.max(1e-16, mean))));
					break;
				}

				// With too few samples, every id of the group is cached as null, which
				// LogisticModel treats as a missing feature.
				featureCache.put(0, null);
				featureCache.put(1, null);
				featureCache.put(2, null);
				featureCache.put(3, null);
				featureCache.put(4, null);
				featureCache.put(5, null);
				featureCache.put(6, null);
				featureCache.put(7, null);
				featureCache.put(8, null);
				break;

			// accelerometer: square roots of the covariance eigenvalues, log of the
			// quadratic form of the mean vector
			case 9:
			case 10:
			case 11:
			case 12:
				if (primarySamples != null && primarySamples.samples.size() >= 2)
				{
					// CovarianceMatrix reads indices 0 to 2 of each row, so toArray must yield one
					// x, y, z row per sample.
					CovarianceMatrix covm = new CovarianceMatrix(primarySamples.toArray());
					double[] eigenValues = covm.eigenvalues();

					// Eigenvalues come back ascending, so id 9 holds the largest spread and id 11
					// the smallest; clamping at 0 keeps negatives from roundoff out of sqrt.
					featureCache.put(9, Math.sqrt(Math.max(0, eigenValues[2])));
					featureCache.put(10, Math.sqrt(Math.max(0, eigenValues[1])));
					featureCache.put(11, Math.sqrt(Math.max(0, eigenValues[0])));

					// getFeature fills ids 0 to 2 if they are absent; they are non-null here
					// because the same two-sample check has already passed.
					Double c0 = covm.quadraticForm(getFeature(0).doubleValue(), getFeature(1).doubleValue(),
							getFeature(2).doubleValue());

					// A near-singular matrix gives null, which becomes 0 and then, through the
					// clamp, log(1e-16), about -36.8.
					if (c0 == null)
					{
						c0 = 0.0;
					}

					featureCache.put(12, Math.log(Math.max(1e-16, c0.doubleValue())));
					break;
				}

				featureCache.put(9, null);
				featureCache.put(10, null);
				featureCache.put(11, null);
				featureCache.put(12, null);
				break;

			// accelerometer: ranges of x, y, z
			case 13:
			case 14:
			case 15:
				// Ranges need only one sample; a single sample gives ranges of 0.
				if (primarySamples != null && primarySamples.samples.size() != 0)
				{
					SensorSample first = primarySamples.getSample(0);
					double minX = first.valueX;
					double maxX = minX;
					double minY = first.valueY;
					double maxY = minY;
					double minZ = first.valueZ;
					double maxZ = minZ;

					for (int i = 1; i < primarySamples.samples.size(); i++)
					{
						SensorSample sample = primarySamples.getSample(i);
						double x = sample.valueX;
						double y = sample.valueY;
						double z = sample.valueZ;

						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
						minZ = Math.min(minZ, z);
						maxZ = Math.max(maxZ, z);
					}

					featureCache.put(13, maxX - minX);
					featureCache.put(14, maxY - minY);
					featureCache.put(15, maxZ - minZ);
					break;
				}

				featureCache.put(13, null);
				featureCache.put(14, null);
				featureCache.put(15, null);
				break;

			// gyroscope: mean x, y, z rates, max, min and mean rotation angle, angle deviation,
			// accumulated rotation per sample, log continuity
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
				if (secondarySamples != null && secondarySamples.samples.size() >= 2)
				{
					int len = secondarySamples.samples.size();
					SensorSample first = secondarySamples.getSample(0);
					double sumX = first.valueX;
					double sumY = first.valueY;
					double sumZ = first.valueZ;
					// Each secondary sample is read as three angles and converted by
					// Quaternion.fromEuler; the first one also starts the composed orientation.
					Quaternion currentOrientation = Quaternion.fromEuler(sumX, sumY, sumZ);
					double firstAbs = Math.abs(currentOrientation.getAngle());
					double sumDiff = 0.0;
					double sumDiff2 = 0.0;
					double max = firstAbs;
					double min = firstAbs;

					for (int i = 1; i < len; i++)
					{
						SensorSample sample = secondarySamples.getSample(i);
						double x = sample.valueX;
						double y = sample.valueY;
						double z = sample.valueZ;

						sumX += x;
						sumY += y;
						sumZ += z;

						Quaternion rot = Quaternion.fromEuler(x, y, z);
						double valueAbs = Math.abs(rot.getAngle());

						// accumulate the rotation and renormalize
						currentOrientation = new Quaternion(currentOrientation.w * rot.w - currentOrientation.x * rot.x
								- currentOrientation.y * rot.y - currentOrientation.z * rot.z,
								currentOrientation.w * rot.x + currentOrientation.x * rot.w + currentOrientation.y * rot.z
										- currentOrientation.z * rot.y,
								currentOrientation.w * rot.y - currentOrientation.x * rot.z + currentOrientation.y * rot.w
										+ currentOrientation.z * rot.x,
								currentOrientation.w * rot.z + currentOrientation.x * rot.y - currentOrientation.y * rot.x
										+ currentOrientation.z * rot.w);

						// Renormalising to unit length keeps w within [-1, 1]; drift from roundoff
						// past that would make Math.acos in getAngle return NaN.
						double scl = 1.0 / Math.sqrt(currentOrientation.w * currentOrientation.w + currentOrientation.x
								* currentOrientation.x + currentOrientation.y * currentOrientation.y
								+ currentOrientation.z * currentOrientation.z);

						currentOrientation.w *= scl;
						currentOrientation.x *= scl;
						currentOrientation.y *= scl;
						currentOrientation.z *= scl;

						max = Math.max(max, valueAbs);
						min = Math.min(min, valueAbs);

						// angles are accumulated relative to the first one
						double diff = valueAbs - firstAbs;
						sumDiff += diff;
						sumDiff2 += diff * diff;
					}

					double mean = sumDiff / len + firstAbs;
					double invLen = 1.0 / len;
					double meanX = sumX * invLen;
					double meanY = sumY * invLen;
					double meanZ = sumZ * invLen;
					// Angle of the composed rotation of all samples, divided by the sample count;
					// for rotations about one axis in one direction whose total stays below PI, it
					// equals the mean per-sample angle.
					double rotationPerSample = invLen * Math.abs(currentOrientation.getAngle());

					featureCache.put(100, meanX);
					featureCache.put(101, meanY);
					featureCache.put(102, meanZ);
					featureCache.put(103, max);
					featureCache.put(104, min);
					featureCache.put(105, mean);
					featureCache.put(106, Math.sqrt((sumDiff2 - sumDiff * sumDiff / len) / (len - 1)));
					featureCache.put(107, rotationPerSample);
					// Same continuity measure as id 8, with rotationPerSample in place of the mean
					// vector length.
					featureCache.put(108, -Math.log(Math.max(1e-16, 1.0 - rotationPerSample / Math.max(1e-16, mean))));
					break;
				}

				featureCache.put(100, null);
				featureCache.put(101, null);
				featureCache.put(102, null);
				featureCache.put(103, null);
				featureCache.put(104, null);
				featureCache.put(105, null);
				featureCache.put(106, null);
				featureCache.put(107, null);
				break;

			// gyroscope: square roots of the covariance eigenvalues, log of the
			// quadratic form of the mean rates
			case 109:
			case 110:
			case 111:
			case 112:
				// the mean rates below need at least two samples
				if (secondarySamples != null && secondarySamples.samples.size() >= 2)
				{
					CovarianceMatrix covm = new CovarianceMatrix(secondarySamples.toArray());
					double[] eigenValues = covm.eigenvalues();

					// Ordered as for ids 9 to 11: largest eigenvalue first.
					featureCache.put(109, Math.sqrt(Math.max(0, eigenValues[2])));
					featureCache.put(110, Math.sqrt(Math.max(0, eigenValues[1])));
					featureCache.put(111, Math.sqrt(Math.max(0, eigenValues[0])));

					// Fills ids 100 to 102 first if needed; the two-sample check here matches
					// theirs, so they are non-null.
					Double c0 = covm.quadraticForm(getFeature(100).doubleValue(), getFeature(101).doubleValue(),
							getFeature(102).doubleValue());

					if (c0 == null)
					{
						c0 = 0.0;
					}

					featureCache.put(112, Math.log(Math.max(1e-16, c0.doubleValue())));
					break;
				}

				featureCache.put(109, null);
				featureCache.put(110, null);
				featureCache.put(111, null);
				featureCache.put(112, null);
				break;

			// Unknown ids store nothing, so every request for one repeats this switch and returns
			// null.
			default:
				break;
			}
		}

		// The cast is needed because the raw map returns Object.
		return (Double) featureCache.get(featureId);
	}
}
