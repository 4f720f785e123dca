package gaia.matisse.algo.dib;

import gaia.matisse.exception.EmceeNoInitGuessException;

import java.util.Random;
import java.util.Vector;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.FastMath;

/**
 * Class implements Markov Chain Monte Carlo Ensemble ("Emcee") algorithm.
 * Walker's algorithm follows so-called "stretch move".
 */
public class Emcee {

    /** MCMC sampling for single star. Size: nIter x nWalker x nDim */
    private double[][][] mcmcAps;
    /** MCMC sampling for single star. Size: nIter x nWalker */
    private double[][] mcmcLogProb;
    private double[][] mcmcLogLike;

    /**
     * Square-root bounds of the stretch factor, so z always lies in [0.5, 2].
     */
    private final double sqrt2 = Math.sqrt(2);
    private final double invSqrt2 = 1 / sqrt2;
    /**
     * Counts accepted moves over burn-in and production; run divides it by the number of
     * proposals.
     */
    private double acceptanceRate = 0;

    /**
     * Number of walkers.
     */
    private final int nWalker;
    /** Best fit goodness of fit estimated from walker sampling. */
    private double goodnessOfFit;

    /**
     * Thinned samples; each row holds the nDim parameters followed by the log posterior and the
     * log-likelihood.
     */
    private double[][] apsThinned;
    private StarPrior prior;

    /**
     * Default constructor with 100 walkers.
     */
    public Emcee() {
        this.nWalker = 100;
    }

    /**
     * Constructor with setting number of walkers.
     * @param nWalker number of walkers
     */
    public Emcee(final int nWalker) {
        this.nWalker = nWalker;
    }

    public double getGoodnessOfFit() {
        return this.goodnessOfFit;
    }

    public double getAcceptanceRate() {
        return acceptanceRate;
    }

    public double[][] getChain() {
        return apsThinned;
    }

    /**
     * Like getChainPercentiles, but keeps only samples whose third column is below 3.2. If no
     * sample passes, cutOffChain[0] throws ArrayIndexOutOfBoundsException.
     */
    public double[][] getHotChainPercentiles(int startIndex, double... percentiles) {
        final int len = this.apsThinned.length;
        // Copies rows from startIndex up to but not including the last row; startIndex must not
        // exceed len - 1.
        final double[][] chain = new double[len - 1 - startIndex][this.apsThinned[0].length];
        System.arraycopy(apsThinned, startIndex, chain, 0, chain.length);

        Vector<Integer> indexes = new Vector<>();
        for(int i=0; i<chain.length; i++) {
            if(chain[i][2] < 3.2) indexes.addElement(i);
        }
        double[][] cutOffChain = new double[indexes.size()][this.apsThinned[0].length];
        for(int i=0; i<cutOffChain.length; i++) System.arraycopy(chain[indexes.get(i)], 0, cutOffChain[i], 0, cutOffChain[i].length);

        double[][] values = new double[percentiles.length][cutOffChain[0].length];
        final double[][] chainTranspose = new Array2DRowRealMatrix(cutOffChain).transpose().getData();
        for (int i = 0; i < percentiles.length; i++) {
            for (int j = 0; j < chainTranspose.length; j++) {
              values[i][j] = StatUtils.percentile(chainTranspose[j], percentiles[i]);
            }
        }

        return values;

    }

    /**
     * Returns one row per requested percentile (0-100 scale) and one column per chain column,
     * including the two log columns.
     */
    public double[][] getChainPercentiles(int startIndex, double... percentiles) {
        final int len = this.apsThinned.length;
        // The last thinned row is left out: startIndex 0 with 2000 rows copies 1999.
        final double[][] chain = new double[len - 1 - startIndex][this.apsThinned[0].length];
        System.arraycopy(apsThinned, startIndex, chain, 0, chain.length);

        double[][] values = new double[percentiles.length][chain[0].length];
        final double[][] chainTranspose = new Array2DRowRealMatrix(chain).transpose().getData();
        for (int i = 0; i < percentiles.length; i++) {
            for (int j = 0; j < chainTranspose.length; j++) {
                values[i][j] = StatUtils.percentile(chainTranspose[j], percentiles[i]);
            }
        }

        // percentiles of sqrt(2 pi) * p0 * p2 / p3
        double[] quant = new double[99];
        double[] s0 = new double[99];
        double[] s2 = new double[99];
        double[] s3 = new double[99];
        for(int i=1; i<quant.length; i++) {
            s0[i] = StatUtils.percentile(chainTranspose[0], i);
            s2[i] = StatUtils.percentile(chainTranspose[2], i);
            s3[i] = StatUtils.percentile(chainTranspose[3], i);
            quant[i] = StatUtils.percentile(chainTranspose[0], i) * StatUtils.percentile(chainTranspose[2], i) /
                    StatUtils.percentile(chainTranspose[3], i);
            quant[i] = Math.sqrt(2 * Math.PI) * quant[i];
        }

        // Reads values[0..2] and columns 0, 2 and 3, so fewer than three percentiles or four
        // columns throws.
        final double R16 = Math.sqrt(2 * Math.PI) * Math.abs(values[0][0] * values[0][2] / values[0][3]);
        final double R84 = Math.sqrt(2 * Math.PI) * Math.abs(values[2][0] * values[2][2] / values[2][3]);
        final double R50 = Math.sqrt(2 * Math.PI) * Math.abs(values[1][0] * values[1][2] / values[1][3]);
        double err = 0.5 * (R16+R84);

        return values;

    }

    /**
     * Sets up the initial walker positions around the initial guess and runs the sampling.
     *
     * @param prior Inference function which evaluates the posterior probability and likelihood.
     * @param pos   position of model paramters for the initial guess.
     * @param x     independent variable (wavelength)
     * @param y     dependent variable (DIB absorption profile)
     * @param yError Error (rms) of y.
     * @param nBurn Number of iterations to exclude as burn-in.
     * @param nProd Number of iterations for final sampling.
     *
     */
    public void applyEmcee(final StarPrior prior, final double[] pos, final double[] x, final double[] y,
                           double[] yError, final int nBurn, final int nProd) throws EmceeNoInitGuessException {

        this.prior = prior;
        // Fixed seed: initial walker positions repeat on every call with the same guess.
        final Random ran = new Random(10000000000000L);
        final double[][] apsInit = new double[nWalker][pos.length];
        final double[] postInit = new double[nWalker];
        // Walker 0 starts exactly at the guess unless its posterior is infinite, in which case it
        // is redrawn like the others. It holds a copy, so the caller's guess stays as given.
        apsInit[0] = pos.clone();
        postInit[0] = prior.logProbAndlogLikelihood(apsInit[0], x, y, yError)[0];

        int w0 = 1;

        if(Double.isInfinite(postInit[0])) w0 = 0;

        for (int w = w0; w < nWalker; w++) {
            // Up to 1000 draws of Gaussian scatter with sigma 0.01 per parameter; if none gives a
            // finite posterior, the last draw is kept.
            for(int control=0; control<1000; control++) {
                for (int j = 0; j < apsInit[w].length; j++) {
                    apsInit[w][j] = pos[j] + .01 * ran.nextGaussian();
                }
                postInit[w] = prior.logProbAndlogLikelihood(apsInit[w], x, y, yError)[0];
                if (!Double.isInfinite(postInit[w]) && !Double.isNaN(postInit[w])) break;
            }
        }

        // Aborts only when every walker's posterior is infinite; one finite start is enough to
        // run.
        boolean noInitGuess = true;
        for (int w = 0; w < nWalker; w++) {
            if (!Double.isInfinite(postInit[w])) noInitGuess = false;
        }
        if(noInitGuess) throw new EmceeNoInitGuessException();

        run(apsInit, postInit, x, y, yError, nBurn, nProd);

    }

    private void run(double[][] apsInit, double[] postInit, double[] x, double[] y, double[] yError, int nBurnIn, int nProd) {

        this.acceptanceRate = 0;
        // runMcMc replaces the chain arrays, so after production only production samples remain
        // for thinning.
        runMcMc(apsInit, postInit, nBurnIn, x, y, yError);
        // Production starts from the second-to-last burn-in row, so nBurnIn must be at least 2.
        int l = this.mcmcLogProb.length - 1;
        apsInit = mcmcAps[l - 1];
        postInit = mcmcLogProb[l - 1];

        // With nProd 0 the burn-in chain is thinned instead.
        if (nProd > 0) {
            runMcMc(apsInit, postInit, nProd, x, y, yError);
        }

        // Row 0 of each run is its start, not a proposal: with 100 walkers, 50 burn-in and 200
        // production iterations the divisor is 24,800.
        acceptanceRate /= (nWalker * (nBurnIn - 1.0 + Math.max(nProd - 1, 0)));

        // Thinning takes 20 iterations, every 7th counting back from the last, each with all
        // walkers. For a 200-row chain these are rows 199, 192, ..., 66.
        final int nLoop = 20;
        int nThinOut = nLoop * nWalker;
        final double[][] aps = new double[nThinOut][apsInit[0].length + 2]; // 2 more values are for posterior and loglike
        int index = 0;


        int iIter;
        int nStepSize = 7;
        this.goodnessOfFit = 0;
        int count = 0;

        for (int i = 0; i < nLoop; i++) {
            for (int w = 0; w < nWalker; w++) {
                iIter = mcmcAps.length - 1 - i * nStepSize;
                // Chains shorter than 134 rows give negative rows, which are skipped, so count can
                // be below nThinOut.
                if (iIter < 0) continue;
                System.arraycopy(mcmcAps[iIter][w], 0, aps[index], 0, aps[index].length - 2);
                aps[index][apsInit[0].length] = this.mcmcLogProb[iIter][w];
                aps[index][apsInit[0].length + 1] = this.mcmcLogLike[iIter][w];
                this.goodnessOfFit += this.mcmcLogProb[iIter][w];
                index++;
                count++;

            }
        }

        // Trims the unused tail of aps.
        this.apsThinned = new double[count][apsInit[0].length + 2];
        for(int i=0; i<apsThinned.length; i++) {
            System.arraycopy(aps[i], 0, apsThinned[i], 0, apsThinned[i].length);
        }


        this.goodnessOfFit /= count;

        // Subtracts (n/2)·log(2π) plus the sum of log y; every y must be positive, otherwise the
        // log yields NaN or infinity.
        double logNorm = 0.5 * y.length * FastMath.log(2 * Math.PI);
        for (int p = 0; p < y.length; p++) {
            logNorm += Math.log(y[p]);
        }
        this.goodnessOfFit -= logNorm;

    }

    /**
     * Main function which performs the MCMC sampling. Results are saved in the chain fields of this object.
     *
     * @param apsInit  initial guess, serving as start for multiple walker
     * @param posInit  posteior probability for the initial location
     * @param nIter    Number of iterations. After each iteration the posterior
     *                 of the previous sample is compared to the new sample.
     * @param x        independent variable (possibly wavelength)
     * @param y        dependent variable (e.g. spectrum)
     * @param yError  rms of spectrum
     */
    public void runMcMc(double[][] apsInit, final double[] posInit, int nIter, final double[] x, final double[] y,
                        final double[] yError) {
        final int nDim = apsInit[0].length;
        // Unseeded, so the sampling differs between runs even from identical starting walkers.
        Random rng = new Random();

        // Fresh arrays on each call; nIter must be at least 1 because row 0 holds the start.
        this.mcmcAps = new double[nIter][nWalker][nDim];
        this.mcmcLogLike = new double[nIter][nWalker];
        this.mcmcLogProb = new double[nIter][nWalker];
        for (int w = 0; w < nWalker; w++) {
            System.arraycopy(apsInit[w], 0, mcmcAps[0][w], 0, nDim);
            this.mcmcLogProb[0][w] = posInit[w];
            this.mcmcLogLike[0][w] = prior.logProbAndlogLikelihood(apsInit[w], x, y, yError)[1];
        }

        double[] candidate = new double[nDim];
        for (int n = 1; n < nIter; n++) {
            for (int w = 0; w < nWalker; w++) {
                double u = rng.nextDouble();
                // w - walker index
                // wo - index of the other walker
                double z = (invSqrt2 + (sqrt2 - invSqrt2) * u) * ((invSqrt2 + (sqrt2 - invSqrt2) * u));
                int wo = w;
                while (wo == w) wo = rng.nextInt(nWalker);
                // Walkers with a lower index have already moved in iteration n, so their new
                // position is used; the others still use iteration n - 1.
                if (wo < w) {
                    for (int k = 0; k < nDim; k++) {
                        candidate[k] = mcmcAps[n][wo][k] + z * (mcmcAps[n - 1][w][k] - mcmcAps[n][wo][k]);
                    }
                } else {
                    for (int k = 0; k < nDim; k++) {
                        candidate[k] = mcmcAps[n - 1][wo][k] + z * (mcmcAps[n - 1][w][k] - mcmcAps[n - 1][wo][k]);
                    }
                }

                double[] result = prior.logProbAndlogLikelihood(candidate, x, y, yError);
                double logPost = result[0];
                double logLike = result[1];
                // Acceptance factor z^(d−1)·exp(Δ log posterior), d being the number of parameters
                // of the prior. A -∞ candidate gives 0 and is never accepted; NaN fails both tests
                // below and is rejected.
                double ratio = FastMath.pow(z, nDim - 1) * FastMath.exp(logPost - mcmcLogProb[n - 1][w]);

                if (ratio >= 1) {
                    mcmcLogProb[n][w] = logPost;
                    mcmcLogLike[n][w] = logLike;
                    System.arraycopy(candidate, 0, mcmcAps[n][w], 0, nDim);
                    acceptanceRate++;
                } else {
                    u = rng.nextDouble();
                    if (u < ratio) {
                        mcmcLogProb[n][w] = logPost;
                        mcmcLogLike[n][w] = logLike;
                        System.arraycopy(candidate, 0, mcmcAps[n][w], 0, nDim);
                        acceptanceRate++;
                    } else {
                        // Rejected: the walker keeps its previous position and values.
                        mcmcLogProb[n][w] = mcmcLogProb[n - 1][w];
                        mcmcLogLike[n][w] = mcmcLogLike[n - 1][w];
                        System.arraycopy(mcmcAps[n - 1][w], 0, mcmcAps[n][w], 0, nDim);
                    }
                }
            }
        }

    }

}
