/*
 * Fits a Gaussian dip on a constant level. The private likelihood sums squared residuals over each
 * point's variance, and the prior accepts only a fixed box of amplitude, centre and width.
 * logProbAndlogLikelihood combines both.
 */
package gaia.matisse.algo.dib;

import org.apache.commons.math3.util.FastMath;

public class CoolStarPrior implements StarPrior {

	@Override
	public double model(double[] theta, double x) {
		// theta holds amplitude, centre, width and offset; theta {-0.1, 8620, 2, 1} gives 0.9 at x
		// = 8620.
		return theta[0] * FastMath.exp(-1.0 * ((x - theta[1]) * (x - theta[1])) / (2.0 * theta[2] * theta[2])) + theta[3];
	}

	private double logLikelihood(double[] theta, double[] x, double[] y, double[] yError) {
		double sig2;
		double invSig2;
		double like = 0.0;

		for (int i = 0; i < y.length; i++) {
			// Each point is weighted by its own variance.
			sig2 = yError[i] * yError[i];
			invSig2 = 1.0 / sig2;
			like = like + (((y[i] - model(theta, x[i])) * (y[i] - model(theta, x[i]))) * invSig2) - FastMath.log(invSig2);
		}

		return -0.5 * like;
	}

	@Override
	public double logPriorProb(double[] theta) {
		// theta[3], the offset, is not bounded, so it stays free.
		if ((theta[0] >= -0.2 && theta[0] <= 0.0) && (theta[1] >= 8610.0 && theta[1] <= 8627.0) && (theta[2] >= 0.1 && theta[2] <= 3.5)) {
			return 0;
		} else {
			return Double.NEGATIVE_INFINITY;
		}
	}

	@Override
	public double[] logProbAndlogLikelihood(double[] theta, double[] x, double[] y, double[] yError) {
		double lp = logPriorProb(theta);
		double logLikelihood = logLikelihood(theta, x, y, yError);

		if (Double.isFinite(lp)) {
			return new double[] { lp + logLikelihood, logLikelihood };
		} else {
			return new double[] { Double.NEGATIVE_INFINITY, logLikelihood, logLikelihood };
		}
	}
}
