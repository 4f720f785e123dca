/*
 * Contract for a fit model: curve value, log prior, and log posterior with log likelihood.
 */
package gaia.matisse.algo.dib;

public interface StarPrior {

    public double model(double[] theta, double x);

    public double logPriorProb(double[] theta);

    public double[] logProbAndlogLikelihood(double[] theta, double[] x, double[] y, double[] yError);

}
