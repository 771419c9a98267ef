package com.draradex.locationengine.lib.machineLearning;

public final class Quaternion
{
	/**
	 * Builds a unit quaternion from three angles in radians using half-angle products.
	 */
	public static Quaternion fromEuler(double x, double y, double z)
	{
		// half-angle cosines and sines
		double cidx = Math.cos(0.5 * x);
		double cidy = Math.cos(0.5 * y);
		double cidz = Math.cos(0.5 * z);

		double sidx = Math.sin(0.5 * x);
		double sidy = Math.sin(0.5 * y);
		double sidz = Math.sin(0.5 * z);

		// and now compute quaternion
		Quaternion q = new Quaternion(cidx * cidy * cidz - sidx * sidy * sidz, sidx * sidy * cidz + cidx * cidy * sidz,
				sidx * cidy * cidz + cidx * sidy * sidz, cidx * sidy * cidz - sidx * cidy * sidz);

		// fix direction
		if (q.getAngle() < 0)
		{
			q.w = -q.w;
			q.x = -q.x;
			q.y = -q.y;
			q.z = -q.z;
		}

		return q;
	}

	// w is the real part, x, y, z are the coefficients of the imaginary components
	double w, x, y, z;

	public Quaternion(double w, double x, double y, double z)
	{
		super();
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final double getAngle()
	{
		// w must lie in -1..1 or acos gives NaN. Example: w = -0.5 gives a = 4PI/3, which wraps to
		// -2PI/3.
		double a = 2 * Math.acos(w);
		// wrap the rotation angle into the range -PI to PI
		if (a > Math.PI)
		{
			a -= 2 * Math.PI * Math.ceil((a - Math.PI) / (2 * Math.PI));
		} else if (a < -Math.PI)
		{
			a += 2 * Math.PI * Math.ceil(((-Math.PI) - a) / (2 * Math.PI));
		}
		return a;
	}
}
