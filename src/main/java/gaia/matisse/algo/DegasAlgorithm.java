/*
 * Estimates stellar parameters with a minimum-distance recognition that is built once from the
 * grid, then rebuilds a spectrum at the recognised point so it can be scored. The constructor
 * turns the grid's node parameters and nominal fluxes into arrays, passes them to a decision tree,
 * and copies the tree's outputs into the recognition object, which every extract call reuses. Each
 * extract call replaces the evolution vector, so getStellarParametersEvolution only shows the most
 * recent call. When photometry parameters are set, the spectrum is estimated at those values
 * instead of the recognised ones.
 */
package gaia.matisse.algo;

import gaia.matisse.algo.degas.DecisionTree;
import gaia.matisse.algo.degas.GKMinimumDistance;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Degas algorithm.
 *
 * @param <T> type of grid.
 */
public class DegasAlgorithm<T> extends AbstractAlgorithm {

    /**
     * Degas algorithm.
     */
    protected GKMinimumDistance recognition;

    /**
     * Current evolution of stellar parameters.
     */
    private Vector<FinalAps> evolution;

    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger("matisse");


    /**
     * @param gridParametersMap grid of parameters.
     * @param scale             scale used by the recognition.
     */
    public DegasAlgorithm(GridParameters<T> gridParametersMap, double scale) {
        this.algorithmName = AlgorithmName.DEGAS;
        this.gridParametersMap = gridParametersMap;
        int j;
        // The constant count of the grid's parameter enum gives the number of parameters per node
        // and sizes the first dimension of grid.
        Class t = gridParametersMap.getTypeClass();
        Vector<ArraySpectrum> nominalSpectrum = gridParametersMap.getGridSpectra();
        int nLig = gridParametersMap.size();
        // The column count is taken from the first nominal spectrum, so the grid must hold at
        // least one spectrum.
        int nCol = nominalSpectrum.get(0).size();
        // The grid is stored parameter-major, so grid[j][i] is parameter j of node i; with 3
        // parameters and 100 nodes it is 3 by 100.
        double[][] grid = new double[t.getEnumConstants().length][nLig];
        double[][] dichotomicGrid = new double[nLig][nCol];
        for (int i = 0; i < nLig; i++) {
            GridNodeParameters p = gridParametersMap.get(i);
            for (j = 0; j < t.getEnumConstants().length; j++) {
                grid[j][i] = p.getParamsAsArray()[j];
            }
        }
        for (int i = 0; i < nLig; i++) {
            // Row i is replaced by the array that getFlux returns for node i, so the row allocated
            // above is discarded.
            dichotomicGrid[i] = nominalSpectrum.get(i).getFlux();
        }

        LOG.info("tree generation");
        DecisionTree tree = new DecisionTree();
        tree.setGrid(grid);
        // setGrid must come before compute, because the correlations, indices and mean parameters
        // read below are the tree's outputs.
        tree.compute(dichotomicGrid);
        recognition = new GKMinimumDistance();
        recognition.setScale(scale);
        recognition.setCorrelations(tree.getCorrelation());
        recognition.setInd(tree.getInd());
        recognition.setNsm(tree.getNms());
        recognition.setmSpectrum(tree.getDichotomicGrid());
        recognition.setParameters(tree.getMeanParameters());
    }


    /**
     * Calculated stellar parameters for a given spectrum.
     *
     * @param spectrum given spectrum.
     * @return stellar parameters of the star.
     * @throws ExtractorException if parameters are null or incoherent.
     */
    @Override
    public FinalAps extract(ArraySpectrum spectrum) throws ExtractorException {
        evolution = new Vector<>();
        // Index i of the mean parameters matches enum constant i of the grid's parameter type.
        recognition.compute(spectrum.getFlux());
        double[] result = recognition.getMeanParameters();
        StellarParametersSet parameters = new StellarParametersSet(gridParametersMap.getTypeClass());
        for (int i = 0; i < gridParametersMap.getTypeClass().getEnumConstants().length; i++) {
            // The error is set to 0.0 because the recognition gives no uncertainty.
            parameters.put(gridParametersMap.getTypeClass().getEnumConstants()[i], new StellarParameter(result[i], 0.0));
        }
        try {
            if (photometryParameters != null) {
                // Photometric parameters for this spectrum id replace the recognised ones, which
                // are then used only if estimation throws.
                StellarParametersSet inputPhot = photometryParameters.get(spectrum.getId()).getSpectralParameters();
                FinalAps apsPhoto = spectrumEstimation(inputPhot, spectrum, 0);
                evolution.addElement(apsPhoto);
            } else {
                FinalAps aps = spectrumEstimation(parameters, spectrum, 0);
                // The grid's failed flag is copied only in this branch, after the grid has
                // interpolated.
                aps.setFailed(gridParametersMap.isFailed());
                evolution.addElement(aps);
            }
        } catch (ExtractorException e) {
            LOG.warning(e.getMessage() + " can not build estimated spectrum for degas or photometry");
            // On failure the recognised parameters are kept without a chi2 or an estimated
            // spectrum.
            FinalAps aps = new FinalAps(parameters, 0);
            evolution.addElement(aps);
        }
        // Every path adds exactly one element, so the evolution returned by the getter has size
        // one.
        return evolution.lastElement();
    }

    /**
     * @return current evolution of stellar parameters.
     */
    public Vector<FinalAps> getStellarParametersEvolution() {
        return evolution;
    }

}
