/*
 * Helpers for fitting a line profile. They grade fitted Gaussian parameters, fit and evaluate
 * least-squares polynomials, and find a continuum by repeatedly clipping outliers and refitting.
 * specNorm chains the polynomial fit and evaluation each pass, then divides the spectrum by the
 * final continuum. gp fits a Gaussian inside a window after subtracting the mean level.
 */
package gaia.matisse.algo.dib;

import gaia.matisse.struct.GaussianProcessModel;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.fitting.GaussianCurveFitter;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.stat.StatUtils;

public class Util {

    public static int qualityFlag(double[] pfit, double ra, double rb) {

        double d = Math.abs(pfit[0]);
        double mu = pfit[1];
        double w = pfit[2];
        int qf = 0;

        // A center, depth or width outside these windows gives grade 0 at once.
        if(!(mu > 8614.3 && mu < 8625.7 && d < 0.2 && w > 0.5 && w < 3.2)) return 0;

        // For a depth above both ra and rb: width 2 gives 2+3 = 5 and width 0.8 gives 3; a width
        // of exactly 1 falls in neither band and resets the grade to 0.
        if(d > Math.max(ra, rb)) {
            qf += 2;
            if(w > 1 && w < 3.2) qf += 3;
            else if(w > 0.5 && w < 1) qf += 1;
                else qf = 0;
        } else if(d > rb) {
                    // Here the depth exceeds rb but not ra: a wide line gives 4 and a narrow one
                    // 2.
                    qf += 1;
                    if(w > 1 && w < 3.2) qf += 3;
                    else if(w > 0.5 && w < 1) qf += 1;
                    else qf = 0;
                } else {
                    // With a depth not above rb, only a narrow width earns 1.
                    if(w > 0.5 && w < 1) qf += 1;
                    else qf = 0;
                }


        return qf;
    }

    public static double[] fitParam(double[] x, double[] y, final int order) {

        final PolynomialCurveFitter fitter = PolynomialCurveFitter.create(order);
        final Vector<WeightedObservedPoint> vec = new Vector<>();
        // Every point has weight 1; the coefficients come back ordered from the constant term
        // upward.
        for (int i = 0; i < x.length; i++) vec.addElement(new WeightedObservedPoint(1, x[i], y[i]));

        return fitter.fit(vec);
    }

    public static double[] fit(double[] x, double[] coeff) {
        double[] res = new double[x.length];
        for(int i=0; i<x.length; i++) {
            for(int j=0; j < coeff.length; j++) {
                // coeff[j] multiplies x^j, matching the order from fitParam.
                res[i] += Math.pow(x[i], j) * coeff[j];
            }
        }
        return res;
    }

    public static double[] fit(double[] x, double[] y, final int order) {

        final double[] coeff = fitParam(x, y, order);

        return fit(x, coeff);

    }

    public static double[][] specNorm(int order, int nIter, double low, double high, double[] wave, double[] spec) {

        final double[] original = new double[spec.length];
        final double[] spectrum = new double[spec.length];
        double[] contin = new double[spec.length];
        System.arraycopy(spec, 0, original, 0, spec.length);
        System.arraycopy(spec, 0, spectrum, 0, spec.length);

        for (int i = 0; i < nIter; i++) {
            contin = Util.fit(wave, spectrum, order);
            double[] residual = new double[spectrum.length];
            for (int j = 0; j < residual.length; j++) residual[j] = spectrum[j] - contin[j];
            final double sigma = Math.sqrt(StatUtils.variance(residual));
            for (int j = 0; j < spec.length; j++) {
                // Points more than low·sigma below or high·sigma above the current continuum are
                // replaced by it, so the next fit ignores them; the untouched copy is kept for
                // normalising.
                if (spectrum[j] < contin[j] - low * sigma || spectrum[j] > contin[j] + high * sigma) {
                    spectrum[j] = contin[j];
                }
            }
        }

        final double[] normed = new double[spec.length];

        for (int i = 0; i < normed.length; i++) {
            // Divides the unclipped data by the continuum from the last pass.
            normed[i] = original[i] / contin[i];
        }

        return  new double[][] {contin, normed};

    }

    public static GaussianProcessModel gp(double[] x, double[] y, double xmin, double xmax) {

        double[] copy = new double[y.length];
        System.arraycopy(y, 0, copy, 0, y.length);
        Arrays.sort(copy);
        // The mean of y serves as the baseline; it is removed before the Gaussian fit and stored
        // as the last parameter.
        final double c = StatUtils.mean(copy);

        final WeightedObservedPoints obs = new WeightedObservedPoints();

        for(int i=0; i<x.length; i++) {

            // Only points in [xmin, xmax] enter the fit, yet the curve below is evaluated at every
            // x.
            if(!(x[i]>=xmin && x[i]<=xmax)) continue;
            obs.add(1., x[i], y[i]-c);

        }

        final double[] parameters = GaussianCurveFitter.create().fit(obs.toList());

        final double[] gp = new double[parameters.length+1];
        System.arraycopy(parameters, 0, gp, 0, parameters.length);
        gp[gp.length-1] = c;

        final double[] fit = new double[x.length];

        for(int i=0; i<fit.length; i++) {

            // gp holds norm, mean and sigma from GaussianCurveFitter, then the baseline; √2·sigma
            // in the denominator gives the usual exp(−(x−μ)²/2σ²).
            fit[i] = gp[3] + gp[0]*Math.exp(-1. * Math.pow((x[i]-gp[1])/(Math.sqrt(2)*gp[2]), 2));

        }

        return new GaussianProcessModel(fit, gp);

    }

}
