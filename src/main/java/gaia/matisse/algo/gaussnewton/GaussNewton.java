package gaia.matisse.algo.gaussnewton;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.OutOfGridException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Gauss-Newton minimization algorithm
 */
public class GaussNewton {

    /**
     * T functions, per parameter and grid node.
     */
    private double[][][] tFunctions;
    /**
     * Grid
     */
    private GridParameters gridParametersMap;
    /**
     * Maximum step allowed for iterative process.
     */
    private double stepGridMax = 0.1;
    /**
     * Distance threshold.
     */
    private final double distanceThresh = 0.001;
    /**
     * Maximum number of iterations for the Gauss Newton process
     */
    private int iterMax = 10;
    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger("matisse");
    /**
     * Number of iterations performed for the final estimate.
     */
    private int iteration;
    /**
     * Optimal parameters.
     */
    private double[] parameters;
    /**
     * APs reached at each iteration
     */
    private Vector<FinalAps> evolution;
    /**
     * Whether a grid interpolation failed during the process
     */
    private boolean interpFailed;
    /**
     * Chi2 convergence threshold
     */
    private static final double CHI2MIN = 1.e-8;

    /**
     * constructor
     */
    public GaussNewton() {
        interpFailed = false;
    }

    /**
     * set the maximum number of iteration
     *
     * @param iterMax maximum number of iterations
     */
    public void setIterMax(int iterMax) {
        // A value of zero or less never equals the counter, so only the distance and chi2 tests
        // end the loop.
        this.iterMax = iterMax;
    }

    /**
     * set the maximum stepSize allowed at an iteration step
     *
     * @param stepGridMax maximum step size
     */
    public void setStepGridMax(double stepGridMax) {
        this.stepGridMax = stepGridMax;
    }

    /**
     * set the t function as a 3D array
     *
     * @param tFunctions t functions
     */
    public void setTfunctions(double[][][] tFunctions) {
        this.tFunctions = tFunctions;
    }

    /**
     * set the grid of reference to the estimation
     *
     * @param atmosphericGrids reference grid
     */
    public void setGrid(GridParameters atmosphericGrids) {
        this.gridParametersMap = atmosphericGrids;

    }

    /**
     * Getter of variable iteration.
     *
     * @return nb iterations in the Gauss-Newton process.
     */
    public int getIteration() {
        return this.iteration;
    }

    public double[] getParameters() {
        return parameters;
    }

    /**
     * points reached through the Gauss-Newton process.
     *
     * @return vector of points found at each Gauss-Newton iteration.
     */
    public Vector<FinalAps> getEvolution() {
        return evolution;
    }

    /**
     * test at the end of the process if an interpolation failed
     * during the algorithm
     */
    public boolean isInterpFailed() {
        return interpFailed;
    }

    /**
     * processor
     *
     * @param obs observed spectrum
     * @param par2 starting parameters, updated in place
     */
    public void compute(double[] obs, double[] par2) {
        // Cleared on every call, then set for good as soon as any interpolation in the run fails,
        // so it reports on the whole run.
        interpFailed = false;
        // gets observation in matching format
        ArraySpectrum input = new ArraySpectrum(0, obs);
        evolution = new Vector<FinalAps>();
        double[] dpar = new double[par2.length];
        double[] start = new double[par2.length];
        System.arraycopy(par2, 0, start, 0, par2.length);
        double[][] deltaGrid;
        // Kept so the grid's own spectra can be put back after the T functions are swapped in
        // below.
        Vector<ArraySpectrum> nominalSpectra = gridParametersMap
                .getGridSpectra();
        deltaGrid = gridParametersMap.getDeltaGrid();
        double distanceMax = 1.;
        iteration = 0;
        double chi2Ref = Double.POSITIVE_INFINITY;
        double chi2=0.;
        try {
            distanceMax = 0.;
            do {

                StellarParametersSet newStellarParams =
                        new StellarParametersSet(
                        gridParametersMap.getTypeClass());

                // par2 must follow the order of the enum constants of the grid's type class and
                // have at least that many entries.
                for (int i = 0; i < gridParametersMap.getTypeClass().getEnumConstants().length; i++) {
                    newStellarParams.put(gridParametersMap.getTypeClass().getEnumConstants()[i],
                            new StellarParameter(par2[i], 0.0));
                }
                GridNodeParameters param = new GridNodeParameters(newStellarParams);
                // The nearest node gives the local grid spacing that scales every step of this
                // iteration.
                int pos = gridParametersMap.nearestIndex(param);
                double[] aux = gridParametersMap.interpolate(new GridNodeParameters(newStellarParams));

                if (gridParametersMap.isFailed()) {
                    interpFailed = true;
                }
                ArraySpectrum interp = new ArraySpectrum(0, aux);

                chi2 = input.chi2(interp);

                // Records the point before this iteration's update, so the returned parameters are
                // one step past the last recorded entry.
                evolution.add(new FinalAps(newStellarParams, iteration, chi2,
                        interp, gridParametersMap.isFailed()));

                double p;
                double[] residu = new double[aux.length];
                distanceMax = 0.;
                // obs must be at least as long as the interpolated spectrum.
                for (int i = 0; i < aux.length; i++) {
                    residu[i] = obs[i] - aux[i];
                }

                for (int i = 0; i < gridParametersMap.getTypeClass().getEnumConstants().length; i++) {

                    // interpolate the T functions of parameter i by temporarily swapping the grid spectra
                    Vector<ArraySpectrum> tFunctionsAsSpectra = new Vector<ArraySpectrum>();
                    for (int k = 0; k < tFunctions[i].length; k++) {
                        tFunctionsAsSpectra.addElement(new ArraySpectrum(
                                k, tFunctions[i][k]));
                    }
                    // The grid's interpolation works on whatever spectra it holds, so parameter
                    // i's T functions, one per node k, stand in for the node spectra.
                    gridParametersMap.setGridSpectra(tFunctionsAsSpectra);
                    double[] taux = gridParametersMap.interpolate(new GridNodeParameters(newStellarParams));
                    // Must be restored before the next evaluation of the model spectrum at the top
                    // of the loop.
                    gridParametersMap.setGridSpectra(nominalSpectra);
                    // p is the residual projected on the T function, a step in units of local grid
                    // spacing.
                    p = 0.;
                    for (int j = 0; j < taux.length; j++) {
                        p += residu[j] * taux[j];
                    }
                    // Clamped to plus or minus stepGridMax: with the default 0.1, p = 0.35 becomes
                    // 0.1 and moves the parameter by 0.1 * deltaGrid[i][pos].
                    if (p < -stepGridMax) {
                        p = -stepGridMax;
                    }
                    if (p > stepGridMax) {
                        p = stepGridMax;
                    }
                    dpar[i] = par2[i] + p * deltaGrid[i][pos];
                    double[] params = (double[]) gridParametersMap
                            .getParametersList()
                            .get(gridParametersMap.getTypeClass().getEnumConstants()[i]);
                    // The first and last listed values bound the grid. A move outside them is
                    // dropped, and p is zeroed so it does not count toward convergence.
                    if (dpar[i] < params[0]
                            || dpar[i] > params[params.length - 1]) {
                        dpar[i] = par2[i];
                        p = 0.;
                    }
                    distanceMax = Math.max(distanceMax, Math.abs(p));
                }
                // All parameters move together, each step computed from the same point and
                // residual.
                System.arraycopy(dpar, 0, par2, 0, par2.length);

                iteration++;
            } while (!(distanceMax < distanceThresh) && iteration != iterMax
                    && !(chi2 < CHI2MIN));
        } catch (ExtractorException | OutOfGridException e) {

            // Ends the iteration. par2 keeps the values of the last completed update and is still
            // copied below.
            LOG.fine(e.getMessage());

        }

        parameters = new double[start.length];
        System.arraycopy(par2, 0, parameters, 0, par2.length);

    }
}
