/*
 * Builds a binary partition tree over a set of spectra by repeated splitting. The tree is stored
 * as an implicit heap: node j has children 2j+1 and 2j+2, and each level occupies a contiguous
 * index range. Level by level, compute tracks each spectrum's current node through ind and
 * averages the spectra and grid parameters of each node. It then finds a splitting direction and a
 * median threshold on the spectra's projections, and sends each spectrum left or right. setGrid
 * must be called before compute, because parameter sums read grid[p][spectrumIndex]. The getters
 * return the arrays built by the last compute call.
 */
package gaia.matisse.algo.degas;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Compute the hierarchical tree associated to the spectral grid (DEGAS). This
 * object containing tree features must be initialized with grid data set. Tree
 * features depend on the data grid.
 */
public class DecisionTree {

    private double t2[];
    /**
     * One row per node. It starts as the node's mean spectrum and is replaced by the splitting
     * direction for nodes holding two or more spectra.
     */
    private double mSpectrum[][];
    private double grid[][];
    private double pMean[][];
    private int nms[];
    /**
     * Heap index of the node each spectrum currently sits in. All entries start at 0, the root,
     * and each level rewrites them to a child index.
     */
    private int ind[];
    private double dispersion[][];

    private static final Logger LOG = Logger.getLogger("matisse");
    private static final int N_ITER_MAX = 10;

    /**
     * @return the index of the tree node reached by each input spectrum
     */
    public int[] getInd() {
        return ind;
    }

    /**
     * @return the mean atmospheric parameters of observations for each quadrant
     */
    public double[][] getMeanParameters() {
        return pMean;
    }

    /**
     * @return the dispersions of observed atmospheric parameters of observations
     * for each quadrant
     */
    public double[][] getDispersion() {
        return dispersion;
    }

    /**
     * @return the number of spectra for each tree quadrant
     */
    public int[] getNms() {
        return nms;
    }

    /**
    *
    * @return the correlation threshold (median) used to split each tree node
    */
    public double[] getCorrelation() {
        return t2;
    }

    public void setGrid(double[][] grid) {
        this.grid = grid;
    }

    /**
     * @return a dichotomic grid of resulting degas analysis
     */
    public double[][] getDichotomicGrid() {
        return mSpectrum;
    }

    /**
     * Compute the quadrant -> use spectra to determine the tree structure
     *
     * @param spectrum : input spectra
     */
    public void compute(double[][] spectrum) {
        int it, kt, lt, mt, ll, lr;
        double c, e = 0.0;

        double tab[];

        kt = 0;

        int nCol = spectrum[0].length;
        int nLig = spectrum.length;

        int nParams = grid.length;
        mt = 0;

        // Finds the heap size: whole levels of 1, 2, 4, ... nodes are added until the total
        // reaches 2 * nLig. For example, nLig = 3 gives 1, then 3, then 7, so the tree has three
        // levels and 7 nodes.
        do {
            lt = (int) Math.pow(2, mt);
            kt = kt + lt;
            mt++;
        } while (kt < 2 * nLig);

        // il1 and il2 record, per node, the first and the last spectrum index routed to it. The
        // one- and two-spectrum cases read them.
        int il1[] = new int[kt];
        int il2[] = new int[kt];
        mSpectrum = new double[kt][nCol];

        ind = new int[nLig];
        nms = new int[kt];
        t2 = new double[kt];

        // cor holds each spectrum's projection on its node's direction, indexed by spectrum. tab
        // gathers a node's projections and has at least 2 * nLig slots, so it holds them all.
        double dif[] = new double[nCol];
        double cor[] = new double[kt];
        tab = new double[kt];

        pMean = new double[nParams][kt];
        dispersion = new double[nParams][kt];

        // kt is reused from here on as the first index of the level being processed.
        it = 0;
        kt = 0;
        int previousprog = 0;
        do {
            lt = (int) Math.pow(2, it);

            for (int jt = kt; jt < kt + lt; jt++) {
                t2[jt] = 0.0;
            }

            // Accumulates sums per node: spectrum counts, spectra, parameters and squared
            // parameters.
            for (int il = 0; il < nLig; il++) {

                int jt = ind[il];
                nms[jt]++;

                // Spectra are visited in ascending order, so spectrum 0 is always the first in its
                // node. The zero test therefore still picks the first index, and il2 ends up as
                // the last one.
                if (il1[jt] == 0) {
                    il1[jt] = il;
                } else {
                    il2[jt] = il;
                }

                for (int p = 0; p < pMean.length; p++) {
                    pMean[p][jt] += grid[p][il];
                    dispersion[p][jt] += grid[p][il] * grid[p][il];
                }

                for (int ic = 0; ic < nCol; ic++) {
                    mSpectrum[jt][ic] = mSpectrum[jt][ic] + spectrum[il][ic];
                }
            }

            for (int jt = kt; jt < kt + lt; jt++) {

                if (nms[jt] != 0) {
                    e = 0.0;

                    for (int ic = 0; ic < nCol; ic++) {
                        mSpectrum[jt][ic] = mSpectrum[jt][ic] / nms[jt];
                        e = e + mSpectrum[jt][ic] * mSpectrum[jt][ic];
                    }

                    for (int p = 0; p < pMean.length; p++) {
                        pMean[p][jt] = pMean[p][jt] / nms[jt];
                        // Standard deviation computed as sqrt(E[x^2] - mean^2). It is clamped at 0
                        // so that rounding cannot produce a negative square root argument.
                        dispersion[p][jt] = Math.sqrt(Math.max(dispersion[p][jt] / nms[jt] - pMean[p][jt] * pMean[p][jt], 0.0));
                    }
                }

                if (nms[jt] == 0) {
                    t2[jt] = 0.0;
                }

                /*
                 * traitement des feuilles a 1 spectre
                 */
                if (nms[jt] == 1) {
                    // With one spectrum, the threshold equals that spectrum's own projection, so
                    // cor <= t2 holds and the routing step sends it to the left child.
                    t2[jt] = 0.0;

                    for (int ic = 0; ic < nCol; ic++) {
                        t2[jt] = t2[jt] + mSpectrum[jt][ic] * spectrum[il1[jt]][ic];
                    }

                    cor[il1[jt]] = t2[jt];

                }

                /*
                 * traitement des feuilles a 2 spectres
                 */
                if (nms[jt] == 2) {
                    // With two spectra, the direction is their difference and the threshold is the
                    // midpoint of their two projections. The spectrum with the smaller projection
                    // receives the lower cor.
                    for (int ic = 0; ic < nCol; ic++) {
                        mSpectrum[jt][ic] = spectrum[il2[jt]][ic] - spectrum[il1[jt]][ic];
                    }

                    tab[0] = 0.0;
                    tab[1] = 0.0;

                    for (int ic = 0; ic < nCol; ic++) {
                        tab[0] += mSpectrum[jt][ic] * spectrum[il1[jt]][ic];
                        tab[1] += mSpectrum[jt][ic] * spectrum[il2[jt]][ic];
                    }

                    t2[jt] = 0.5 * (tab[0] + tab[1]);

                    if (tab[1] >= tab[0]) {
                        cor[il1[jt]] = tab[0];
                        cor[il2[jt]] = tab[1];
                    } else {
                        cor[il1[jt]] = tab[1];
                        cor[il2[jt]] = tab[0];
                    }
                }

                /*
                 * traitement des feuilles a + de 2 spectres
                 */
                if (nms[jt] > 2) {

                    // c is the cosine between successive splitting directions. It drives the
                    // convergence test.
                    c = 0.0;

                    int iteration = 0;
                    do {

                        iteration++;
                        // Projects every spectrum of this node on the current direction and
                        // collects the values in tab for the median.
                        int jl = 0;
                        for (int il = 0; il < nLig; il++) {
                            if (jt == ind[il]) {
                                cor[il] = 0.0;

                                for (int ic = 0; ic < nCol; ic++) {
                                    cor[il] += mSpectrum[jt][ic] * spectrum[il][ic];
                                }
                                tab[jl++] = cor[il];
                            }
                        }

                        double[] copy = new double[jl];
                        System.arraycopy(tab, 0, copy, 0, jl);
                        Arrays.sort(copy);
                        // Median of the jl projections. For 4 values [1,2,3,4], medium = 1 and t2
                        // = (2+3)/2 = 2.5. For 5 values, medium = 2 and t2 is the middle value.
                        int medium = (jl - 1) / 2;
                        if (copy.length % 2 == 0) {
                            t2[jt] = (copy[medium] + copy[medium + 1]) / 2.0;
                        } else {
                            t2[jt] = copy[medium];
                        }

                        /*
                         * calcul de la partition suivante
                         */
                        if (kt + lt < 2 * nLig) {
                            // The child rows serve as scratch sums of the spectra that fall at or
                            // below the median (left) and above it (right).
                            for (int ic = 0; ic < nCol; ic++) {
                                mSpectrum[2 * jt + 1][ic] = 0.0;
                                mSpectrum[2 * (jt + 1)][ic] = 0.0;
                            }

                            ll = 0;
                            lr = 0;

                            for (int il = 0; il < nLig; il++) {
                                if (jt == ind[il]) {
                                    if (cor[il] <= t2[jt]) {
                                        ll++;
                                        for (int ic = 0; ic < nCol; ic++) {
                                            mSpectrum[2 * jt + 1][ic] = mSpectrum[2 * jt + 1][ic] + spectrum[il][ic];
                                        }
                                    } else {
                                        lr++;
                                        for (int ic = 0; ic < nCol; ic++) {
                                            mSpectrum[2 * (jt + 1)][ic] = mSpectrum[2 * (jt + 1)][ic] + spectrum[il][ic];
                                        }
                                    }
                                }
                            }

                            /*
                             * normalisation du vecteur de separation
                             */
                            double f = 0;
                            double p = 0;
                            // dif is the right sum minus the left sum. f is its squared norm, and
                            // p is its dot product with the current direction.
                            for (int ic = 0; ic < nCol; ic++) {
                                dif[ic] = mSpectrum[2 * (jt + 1)][ic] - mSpectrum[2 * jt + 1][ic];
                                f = f + dif[ic] * dif[ic];
                                p = p + dif[ic] * mSpectrum[jt][ic];
                            }

                            // Cosine between the new and the old direction. The old direction is
                            // then replaced by dif, and e takes its squared norm for the next
                            // pass. Iteration stops once c reaches 0.999 or after N_ITER_MAX
                            // passes.
                            c = p / Math.sqrt(e * f);
                            System.arraycopy(dif, 0, mSpectrum[jt], 0, nCol);
                            e = f;

                        } else {
                            // On the last level there are no children to split into, so one median
                            // pass is enough.
                            c = 1.0;
                        }

                    } while (c < 0.999 && iteration < N_ITER_MAX);

                    // A warning is logged only when the pass limit was hit and c is also below the
                    // looser bound of 0.99.
                    if (iteration >= N_ITER_MAX && c < 0.99) {
                        LOG.warning("convergence of DEGAS not reached for jt = " + jt + " : c = " + c);
                    }

                    // Recomputes the projections and the median with the final direction, because
                    // the direction was replaced after the last median was taken.
                    int jl = 0;
                    for (int il = 0; il < nLig; il++) {
                        if (jt == ind[il]) {
                            cor[il] = 0.0;
                            for (int ic = 0; ic < nCol; ic++) {
                                cor[il] += mSpectrum[jt][ic] * spectrum[il][ic];
                            }
                            tab[jl++] = cor[il];
                        }
                    }
                    double[] copy = new double[jl];
                    System.arraycopy(tab, 0, copy, 0, jl);
                    Arrays.sort(copy);
                    int medium = (jl - 1) / 2;
                    if (copy.length % 2 == 0) {
                        t2[jt] = (copy[medium] + copy[medium + 1]) / 2.0;
                    } else {
                        t2[jt] = copy[medium];
                    }

                }

            }

            // Logs progress as the percentage of the heap filled, but only when it has passed the
            // last reported value.
            if (kt > 2 * nLig * previousprog / 100.0) {
                previousprog = 100 * kt / (2 * nLig);
                LOG.fine("processing tree : " + previousprog + " %");
            }

            kt = kt + lt;
            it++;

            // Moves each spectrum to the left child 2j+1 when its projection is at or below its
            // node's threshold, otherwise to the right child 2j+2.
            for (int il = 0; il < nLig; il++) {
                int j = ind[il];
                if (cor[il] <= t2[j]) {
                    ind[il] = 2 * ind[il] + 1;
                } else {
                    ind[il] = 2 * (ind[il] + 1);
                }
            }

        } while (kt < 2 * nLig);
    }
}
