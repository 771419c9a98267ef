/*
 * Builds a symmetric 3x3 scatter matrix from an n-by-3 sample array, then derives its eigenvalues
 * in ascending order and the quadratic form of its inverse. FeatureExtractor uses these for its
 * spread and mean-vector features. The private constructor and scaled create the shifted,
 * normalised and inverse matrices used internally, so the entries never change from outside.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.Arrays;

// a symmetric 3x3 covariance matrix of three-dimensional samples
public final class CovarianceMatrix
{
	// the variances
	private double xx, yy, zz;

	// the covariances
	private double xy, xz, yz;

	private CovarianceMatrix(double xx, double xy, double xz, double yy, double yz, double zz)
	{
		super();
		this.xx = xx;
		this.xy = xy;
		this.xz = xz;
		this.yy = yy;
		this.yz = yz;
		this.zz = zz;
	}

	/**
	 * Needs at least one row of three values. Entries are centered sums of products over all rows,
	 * so they grow with the row count. Example: rows (0,0,0) and (2,0,0) give sumX 2 and sumXX 4,
	 * so xx = 4 - 0.5*2*2 = 2.
	 */
	public CovarianceMatrix(double[][] x)
	{
		int size = x.length;

		if (size <= 0)
		{
			throw new IllegalArgumentException("size must be nonzero");
		}

		double sumX = 0.0, sumY = 0.0, sumZ = 0.0;
		double sumXX = 0.0, sumYY = 0.0, sumZZ = 0.0;
		double sumXY = 0.0, sumXZ = 0.0, sumYZ = 0.0;

		// Shifting every row by the first one leaves the result unchanged but keeps the sums
		// small, which reduces cancellation when values share a large offset.
		double offsetX = x[0][0], offsetY = x[0][1], offsetZ = x[0][2];
		double dimX, dimY, dimZ;

		for (int i = 0; i < size; i++)
		{
			dimX = x[i][0] - offsetX;
			dimY = x[i][1] - offsetY;
			dimZ = x[i][2] - offsetZ;

			sumX += dimX;
			sumY += dimY;
			sumZ += dimZ;

			sumXX += dimX * dimX;
			sumYY += dimY * dimY;
			sumZZ += dimZ * dimZ;

			sumXY += dimX * dimY;
			sumXZ += dimX * dimZ;
			sumYZ += dimY * dimZ;
		}

		double idim = 1.0 / size;

		xx = sumXX - idim * sumX * sumX;
		xy = sumXY - idim * sumX * sumY;
		xz = sumXZ - idim * sumX * sumZ;
		yy = sumYY - idim * sumY * sumY;
		yz = sumYZ - idim * sumY * sumZ;
		zz = sumZZ - idim * sumZ * sumZ;
	}

	private double determinant()
	{
		// Computes the determinant of a 3x3 symmetric matrix.
		return (xx * yy * zz) + 2 * (xy * xz * yz) - (xx * yz * yz) - (yy * xz * xz) - (zz * xy * xy);
	}

	// closed-form eigenvalues of a symmetric 3x3 matrix, in ascending order
	public final double[] eigenvalues()
	{
		double e1 = 0.0, e2 = 0.0, e3 = 0.0;

		double ss = xy * xy + xz * xz + yz * yz;

		// Near-zero off-diagonal terms mean the diagonal already holds the eigenvalues, and
		// sorting keeps the ascending order; for example, diagonal 3, 1, 2 returns 1, 2, 3.
		if (ss < 1e-16)
		{
			e1 = xx;
			e2 = yy;
			e3 = zz;

			double[] tmp = { e1, e2, e3 };

			Arrays.sort(tmp);

			return tmp; // diagonal matrix
		}

		double trace = xx + yy + zz;
		double q = trace / 3.0;
		double r = Math.sqrt(((xx - q) * (xx - q) + (yy - q) * (yy - q) + (zz - q) * (zz - q) + 2 * ss) / 6);

		// b is the matrix shifted by q, the mean eigenvalue, and c is b normalised by r, so half
		// of c's determinant is the cosine of three times phi.
		CovarianceMatrix b = new CovarianceMatrix(xx - q, xy, xz, yy - q, yz, zz - q);
		CovarianceMatrix c = b.scaled(1 / r);

		// ensure roundoff doesn't take determinant out of range
		double p = 0.5 * c.determinant();

		double phi;

		if (p <= -1.0)
		{
			phi = Math.PI / 3.0;
		} else if (p >= 1.0)
		{
			phi = 0.0;
		} else
		{
			phi = Math.acos(p) / 3;
		}

		// e3 uses the smallest angle, so it is the largest eigenvalue and e1 the smallest; e2
		// comes from the trace, which equals the sum of all three.
		e3 = q + 2.0 * r * Math.cos(phi);
		e1 = q + 2.0 * r * Math.cos(phi + 2.0 * Math.PI / 3.0);
		e2 = trace - e1 - e3;

		return new double[] { e1, e2, e3 };
	}

	public final Double quadraticForm(double x, double y, double z)
	{

		double d = this.determinant();

		// A determinant below 1e-16, including any negative one, yields null instead of an
		// inverse; callers treat that as zero.
		if (d < 1e-16)
		{
			return null;
		}

		double invDet = 1 / d;

		// inverse of this matrix
		CovarianceMatrix a = new CovarianceMatrix(

		yy * zz - yz * yz, xz * yz - xy * zz, xy * yz - xz * yy,

		xx * zz - xz * xz, xz * xy - xx * yz,

		xx * yy - xy * xy);

		a = a.scaled(invDet);

		// Computes v^T A^-1 v for v = (x, y, z), doubling the off-diagonal terms because each
		// appears twice in the full product.
		double r = x * x * a.xx + 2 * x * y * a.xy + 2 * x * z * a.xz + y * y * a.yy + 2 * y * z * a.yz + z * z * a.zz;

		return r;
	}

	private CovarianceMatrix scaled(double d)
	{
		return new CovarianceMatrix(xx * d, xy * d, xz * d, yy * d, yz * d, zz * d);
	}

}
