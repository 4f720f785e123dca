/*
 * Scores a Gaussian absorption line on a unit continuum against an observed profile, giving the
 * log posterior a sampler needs. Parameters outside fixed bounds get a prior of negative infinity;
 * inside them, soft prior terms built from the guess are added to a Gaussian-process log
 * likelihood. That likelihood takes the residuals from the model, with a covariance that sums a
 * Matern 3/2 kernel and a squared-exponential kernel. Both kernels are scaled by the noise
 * variance derived from the signal-to-noise ratio, and the Matern kernel also carries the squared
 * errors on its diagonal.
 */
package gaia.matisse.algo.dib;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.FastMath;

public class HotStarPrior implements StarPrior {

    private final double[] pguess;
    /**
     * Equals 1/snr² and scales both kernels; an snr of 50 gives 0.0004.
     */
    private final double noiseVar;

    public HotStarPrior(final double[] pguess, final double snr) {
        this.pguess = pguess;
        this.noiseVar = (1./snr) * (1./snr);
    }

    @Override
    public double model(double[] theta, double x) {
        // Gaussian of depth theta[0], center theta[1] and width theta[2] added to 1; the prior
        // keeps theta[0] in [-0.2, 0], so the line is a dip below the continuum.
        return theta[0] * FastMath.exp(-Math.pow(x-theta[1], 2) / (2*theta[2]*theta[2])) + 1;
    }

    public RealMatrix maternKernel(double l, double[] x, double[] yerr) {

        double[][] mat = new double[x.length][x.length];

        double sq3 = FastMath.sqrt(3.0);
        // The parameter is a squared length scale, so its root is taken here and fac becomes
        // √3·d/ℓ.
        l = FastMath.sqrt(l);

        for(int i=0; i<mat.length; i++) {
            for(int j=0; j<mat[i].length; j++) {
                if(j<i) continue;
                double d = Math.abs(x[i] - x[j]);
                double fac = sq3 * d / l;
                // Below 0.2, the exponential is replaced by its second-order series 1−f+f²/2; at d
                // = 0, the entry is exactly noiseVar.
                if(fac < 0.2)
                    mat[i][j] = noiseVar * (1+fac) * (1-fac+0.5*fac*fac);
                else
                    mat[i][j] = noiseVar * (1 + sq3 * d / l) * FastMath.exp(- sq3 * d / l) ;
                mat[j][i] = mat[i][j];
                // yerr is an rms: its square, the noise variance, is added to the diagonal.
                if(i==j) mat[i][j] += yerr[j] * yerr[j];
            }
        }

        return new Array2DRowRealMatrix(mat);

    }

    public RealMatrix expSquaredKernel(double l, double[] x, double[] yerr) {

        double[][] mat = new double[x.length][x.length];

        for(int i=0; i<mat.length; i++) {
            for(int j=0; j<mat[i].length; j++) {
                if(j<i) continue;
                double d = Math.abs(x[i] - x[j]);
                // l enters undivided as a squared length scale: d = 1 and l = 0.5 give fac 1 and
                // an entry of noiseVar·e⁻¹.
                double fac = d*d / (2 * l);
                if(fac < 0.2)
                    mat[i][j] = noiseVar * (1 - fac + 0.5 * fac * fac);
                else
                    mat[i][j] = noiseVar * FastMath.exp(-d*d / (2 * l));
                mat[j][i] = mat[i][j];
                if(i==j) mat[i][j] += yerr[j] * yerr[j];
            }
        }

        return new Array2DRowRealMatrix(mat);

    }

    private double logLikelihood(double[] theta, double[] x, double[] y, double[] yerr) {

        double ls = theta[3];
        double lm = theta[4];

        double[] YY = new double[y.length];
        for(int i=0; i<y.length; i++) {
            // The covariance describes these residuals from the model, not the raw data.
            YY[i] = y[i] - model(theta, x[i]);
        }

        RealVector Y = new ArrayRealVector(YY);

        // The observation noise enters the diagonal once, through the Matern kernel.
        RealMatrix K = maternKernel(lm, x, yerr).add( expSquaredKernel(ls, x, new double[x.length]) );

        LUDecomposition LUDecomp = new LUDecomposition(K);
        // Holds half the log determinant, summed from the diagonal of U so that a determinant too
        // small for a double still counts.
        RealMatrix U = LUDecomp.getU();
        double logDet = 0;
        for(int i=0; i<x.length; i++) logDet += 0.5 * FastMath.log(FastMath.abs(U.getEntry(i, i)));

        // Gives Yᵀ·K⁻¹, so its dot product with Y below is the quadratic form of the residuals.
        RealVector preMult = LUDecomp.getSolver().getInverse().preMultiply(Y);
        double Q = 0.5 * preMult.dotProduct(Y);
        // Negative log of a multivariate normal density: half the log determinant, half the
        // quadratic form and n/2·log 2π, negated on return.
        double logP = logDet + Q + 0.5 * x.length*FastMath.log(2 * Math.PI);

        return -1 * logP;

    }

    /**
     * @param theta model parameter which are fitted
     * @return natural log of prior probability
     *
     */
    @Override
    public double logPriorProb(double[] theta) {

        // Any parameter outside these bounds makes the prior, and hence the posterior, negative
        // infinity.
        if(!(theta[4] > .08 && theta[4] < .22 && theta[0] >= -.2 && theta[0] <= 0 && theta[1] > 8610 && theta[1] < 8627 && theta[2] >= .1 && theta[2] <= 5)) {
            return Double.NEGATIVE_INFINITY;
        }

        // priorLse is 0 below 0.22, so theta[3] < 0.22 also yields log 0, negative infinity.
        double logPprior = FastMath.log(priorLse(theta[3], pguess[2]));
        logPprior += 0;
        logPprior += FastMath.log(priorSigma(theta[2], pguess[2]));
        logPprior += FastMath.log(priorCline(theta[1], pguess[1]));

        return logPprior;

    }

    @Override
    public double[] logProbAndlogLikelihood(final double[] theta, final double[] x, final double[] y, final double[] yError) {
        double lp = this.logPriorProb(theta);
        double logLikelihood = this.logLikelihood(theta, x, y, yError);
        // The likelihood is computed even when the prior is out of bounds; element 0 is the log
        // posterior and element 1 the log likelihood.
        if(Double.isFinite(lp))
            return new double[] {lp + logLikelihood, logLikelihood};
        else
            return new double[] { Double.NEGATIVE_INFINITY, logLikelihood, logLikelihood};
    }

    private double priorLse(double l, double sigma0) {
        if(sigma0 < 0.22) {
            if(l < 0.22) return 0;
            else return 1;
        } else {
            if(l > sigma0) return 1;
            if(l < 0.22) return 0;
            // Quadratic with its vertex at sigma0: 0 at l = 0.22 and 1 at l = sigma0. For sigma0 =
            // 1, a0 ≈ −1.644 and l = 0.61 gives 0.75.
            double a0 = 1 / (0.44 * sigma0 - 0.0484 - sigma0*sigma0);
            double b = -2.0 * sigma0 * a0;
            double c = a0 * (0.44*sigma0 - 0.0484);
            return a0 * l*l + b * l + c;
        }
    }

    private double priorSigma(double sigma, double sigma0) {
        double width = 0.5;
        // Unnormalised Gaussian peaking at 1 when sigma equals sigma0; an offset of 0.5 gives
        // exp(−0.5) ≈ 0.61.
        return Math.exp(-FastMath.pow(sigma - sigma0, 2) / width);
    }

    private double priorCline(double mu, double mu0) {
        double width = 0.5;
        return Math.exp(-FastMath.pow(mu - mu0, 2) / width);
    }

}
