package gaia.matisse.algo.dib;

import gaia.matisse.exception.EmceeNoInitGuessException;

/**
 * Runs MCMC ("Emcee", i.e. Markov Chain Monte Carlo ensemble) for a parametrized model (defined in
 * {@link HotStarPrior}) to find the line center of the DIB. The result is the median (50th percentile) of the
 * sampling distribution for each entry of the sampled chain.
 *
 * <br><br> {@link HotStarPrior} implements {@link StarPrior} and defines the fitting model.
  */
public class Mcmc {

    /**
     * Holds the chain of the last run; each call overwrites it.
     */
    private final Emcee emcee;

    /**
     * Initialization of class for common parametrization.
     *
     * @param nWalker number of walker for MCMC. 100 is a good choice but the time consumption depends linear on this number.
     */
    public Mcmc(final int nWalker) {
        this.emcee = new Emcee(nWalker);
    }

    /**
     * Main routine for running MCMC.
     *
     * @param starPrior fitting model, defined in  {@link HotStarPrior}, can be easily replaced by other models.
     * @param x wavelength of the DIB-profile.
     * @param y amplitude of the DIB-profile.
     * @param yError uncertainty on y. If null, 0.001 is used for every point.
     * @param p0 approximation to model parameter. In case of the {@link HotStarPrior}, these are ,e.g.,
     *           via Gaussian fitting. Parameters are amplitude, line center, width, length scale nonlinearities.
     *
     * @return median of the sampled chain
     */
    public double[] run(final StarPrior starPrior, double[] x, double[] y, double[] yError, double[] p0) throws EmceeNoInitGuessException {

        // A new array is created only when yError is null; HotStarPrior adds the squares of these
        // values to the kernel diagonal.
        if (yError == null) {
            yError = new double[y.length];
            for (int i = 0; i < yError.length; i++) yError[i] = .001;
        }

        // Emcee needs at least 2 burn-in iterations; 200 production rows let all 20 thinned
        // iterations exist.
        final int nBurnIn = 50;
        final int nProds = 200;
        this.emcee.applyEmcee(starPrior, p0, x, y, yError, nBurnIn, nProds);
        // Index 1 is the median; it has one entry per chain column, the last two being medians of
        // the log posterior and the log-likelihood.
        double[][] percentiles = this.emcee.getChainPercentiles(0, 16.0, 50., 84);

        return percentiles[1];

    }

}
