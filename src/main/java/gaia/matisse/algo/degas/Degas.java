/*
 * Routes one input spectrum down a DEGAS tree using soft decisions instead of hard ones. Each node
 * passes its weight to its two children, split by a smooth step of how far the spectrum's
 * projection lies from the node's threshold, in units of sig. The leaves that keep any weight are
 * compared to the spectrum by squared Euclidean distance. compute records the largest of these
 * distances in param and the nearest leaf in jtMin, and leaves w, d, kt and lt for subclasses to
 * read. All setters must be called before compute, and setScale must come before setmSpectrum,
 * since sig is computed there.
 */
package gaia.matisse.algo.degas;

import java.util.LinkedHashMap;

/**
 * Compute weights for each tree quadrant and maximum distance (for
 * convolution)
 *
 * extended by GKMinimumDistance (to compute mean parameter per spectrum)
 */
public class Degas {

    private double correlations[];
    private double scale = 0.15;
    private int ind[];
    private double mSpectrum[][];
    private int nsm[];
    private double sig[];
    protected double d[];
    protected double param;
    protected double w[];
    /**
     * After compute, kt and lt hold the first index and the node count of the leaf level.
     */
    protected int kt;
    protected int lt;
    protected int jtMin;
    protected LinkedHashMap<Double, Double>[] stack;

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setCorrelations(double[] correlations) {
        this.correlations = correlations;
    }

    public void setNsm(int[] nsm) {
        this.nsm = nsm;
    }

    public void setInd(int[] ind) {
        this.ind = ind;
    }

    public void setmSpectrum(double[][] mSpectrum) {
        this.mSpectrum = mSpectrum;
        init();
    }

    public LinkedHashMap<Double, Double>[] getStack() {
        return stack;
    }

    /**
     * sig[it] is scale times the Euclidean norm of row it. For example, a norm of 2 with scale
     * 0.15 gives 0.3, the half-width of that node's soft transition.
     */
    private void init() {
        int nt = mSpectrum.length;
        int nc = mSpectrum[0].length;
        sig = new double[nt];

        for (int it = 0; it < nt; it++) {
            for (int ic = 0; ic < nc; ic++) {
                sig[it] += mSpectrum[it][ic] * mSpectrum[it][ic];
            }
        }

        for (int it = 0; it < sig.length; it++) {
            sig[it] = scale * Math.sqrt(sig[it]);
        }
    }

    /**
    * Compute for a given input spectrum the corresponding weight and the
    * minimum distance between each nummerical quadrant
    *
    * @param spectra : spectrum to analyse
    */
    public void compute(double[] spectra) {

        int nt = mSpectrum.length;
        w = new double[nt];
        double correl[] = new double[nt];

        lt = 0;
        int mt = 0;

        kt = 0;
        // Rebuilds the same level layout that DecisionTree.compute uses for ind.length spectra, so
        // mt is the number of levels.
        do {
            lt = (int) Math.pow(2, mt);
            kt = kt + lt;
            mt++;
        } while (kt < 2 * ind.length);

        w[0] = 1.0;
        kt = 0;

        for (int it = 0; it < mt; it++) {
            lt = (int) Math.pow(2, it);
            for (int jt = kt; jt < kt + lt; jt++) {
                correl[jt] = 0.0;

                // Nodes with zero weight are skipped, so their whole subtree keeps weight 0.
                if (w[jt] != 0.0) {
                    for (int ic = 0; ic < spectra.length; ic++) {
                        correl[jt] = correl[jt] + spectra[ic] * mSpectrum[jt][ic];
                    }

                    if (it != mt - 1) {
                        // x <= -1 sends all of the weight left, x >= 1 sends it all right, and x =
                        // 0 splits it in half.
                        double x = (correl[jt] - correlations[jt]) / sig[jt];

                        double weight = af(x);

                        // An empty child receives nothing. The right-child test runs second, so
                        // when both children are empty, all of the weight goes left.
                        if (nsm[2 * jt + 1] == 0) {
                            weight = 1.0;
                        }
                        if (nsm[2 * (jt + 1)] == 0) {
                            weight = 0.0;
                        }

                        w[2 * jt + 1] = w[jt] * (1 - weight);
                        w[2 * (jt + 1)] = w[jt] * weight;
                    }
                }
            }

            kt = kt + lt;
        }
        // Steps kt back from one past the end to the start of the leaf level.
        kt = kt - lt;

        double distMin = -1.0;
        param = 0.0;

        d = new double[nt];

        for (int jt = kt; jt < kt + lt; jt++) {

            if (w[jt] != 0.0) {
                d[jt] = distance(spectra, mSpectrum, jt);
                param = Math.max(param, d[jt]);

                // distMin = -1 marks that no leaf has been seen yet. The strict > keeps the first
                // leaf when distances tie.
                if ((distMin < 0.0) || (distMin > d[jt])) {
                    jtMin = jt;
                    distMin = d[jt];
                }
            }
        }

    }

    /**
     * Cubic smooth step from 0 to 1: af(-1) = 0, af(0) = 0.5, af(1) = 1, and af(0.5) = 0.84375.
     * Its slope, 0.75(1 - x^2), is zero at both ends, so the weights vary smoothly across the
     * clamp points.
     */
    private double af(double x) {
        double af = 0.0;

        if (x <= -1.0) {
            af = 0.0;
        } else if (x >= 1.0) {
            af = 1.0;
        } else {
            af = 0.25 * (2.0 - x) * (1.0 + x) * (1.0 + x);
        }

        return af;
    }

    /**
     * Squared Euclidean distance with no square root, taken over the input spectrum's length.
     */
    private double distance(double[] spectrum, double[][] mSpectrum, int jt) {
        double distance = 0.0;
        for (int ic = 0; ic < spectrum.length; ic++) {
            double xx = mSpectrum[jt][ic];
            double yy = spectrum[ic];
            distance += (yy - xx) * (yy - xx);
        }
        return distance;
    }

}
