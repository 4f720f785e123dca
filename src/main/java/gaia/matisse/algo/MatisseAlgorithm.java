/*
 * Estimates parameters by projecting the observed spectrum on B functions. The first set comes
 * from B0 functions or from a preliminary algorithm; Bf functions local to the nearest grid node
 * are then applied again and again until that node stops changing or the iteration budget runs
 * out. At each step spectrumEstimation rebuilds a spectrum, using the A functions around node
 * idResult when they are set, and scores it by chi2. The shared extractor is switched with
 * setProjectedData before each phase, so that order is required. The result is the last step when
 * it converged on a nonzero node, otherwise the best-chi2 step, flagged 1 or 2 by setLast.
 */
package gaia.matisse.algo;

import gaia.matisse.algo.afunctions.AFunctions;
import gaia.matisse.algo.bfunctions.extractor.GspSpecExtractor;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.BFunctions;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Matisse algorithm.
 */
public class MatisseAlgorithm extends AbstractAlgorithm {


    /**
     * B0 Functions (null when a preliminary algorithm is used).
     */
    private final BFunctions b0Functions;

    /**
     * Bf (finale) Functions (applyed recursively).
     */
    private final BFunctions bfFunctions;

    /**
     * Extractor.
     */
    private final GspSpecExtractor extractor;


    /**
     * Iteration for matisse algorithm.
     */
    private final int iterations;

    /**
     * Current evolution of spectral parameters.
     */
    private Vector<FinalAps> evolution;

    /**
     * Preliminary algorithm giving the starting parameters.
     */
    private AbstractAlgorithm algorithm;

    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger("matisse");

    /**
     * @param gridParametersMap grid of parameters.
     * @param b0Functions       b0Functions.
     * @param bfFunctions       bfFunctions.
     * @param aFunctions        aFunctions.
     * @param extractor         extractor GSPspecExtractor.
     * @param iterations        number of iterations.
     */
    public MatisseAlgorithm(GridParameters gridParametersMap, BFunctions b0Functions, BFunctions bfFunctions, AFunctions aFunctions, GspSpecExtractor extractor, int iterations) {
        this.gridParametersMap = gridParametersMap;
        this.b0Functions = b0Functions;
        this.bfFunctions = bfFunctions;
        this.extractor = extractor;
        this.iterations = iterations;
        this.aFunctions = aFunctions;
    }


    /**
     * @param gridParametersMap grid of parameters.
     * @param algorithm         algorithm.
     * @param bfFunctions       bfFunctions.
     * @param aFunctions        aFunctions.
     * @param extractor         extractor GSPspecExtractor.
     * @param iterations        number of iterations.
     */
    public MatisseAlgorithm(GridParameters gridParametersMap, AbstractAlgorithm algorithm, BFunctions bfFunctions, AFunctions aFunctions, GspSpecExtractor extractor, int iterations) {
        // A null b0Functions is what makes extract take the preliminary-algorithm branch.
        this.b0Functions = null;
        this.gridParametersMap = gridParametersMap;
        this.algorithm = algorithm;
        this.bfFunctions = bfFunctions;
        this.extractor = extractor;
        this.iterations = iterations;
        this.aFunctions = aFunctions;
    }


    /**
     * Extracts spectral parameters of given ArraySpectrum.
     *
     * @param spectrum given spectrum.
     * @return spectral parameters.
     */

    @Override
    public FinalAps extract(ArraySpectrum spectrum) throws ExtractorException {
        evolution = new Vector<>();
        StellarParametersSet parameter = new StellarParametersSet(gridParametersMap.getTypeClass());
        int idNum = 0;
        int j = 0;
        int idResult = 0;
        // The B0 projection always uses node index 0.
        if (b0Functions != null) {
            extractor.setProjectedData(b0Functions);
            parameter = extractor.extract(idNum, spectrum);
        } else {
            try {
                // A NullPointerException from this call, including one caused by a null algorithm,
                // is turned into an ExtractorException.
                parameter = algorithm.extract(spectrum).getSpectralParameters();
            } catch (NullPointerException ex) {
                throw new ExtractorException(ex.getMessage());
            }

        }

        // The initial estimate uses idResult 0 and iteration 0, so with A functions it
        // interpolates around node 0 whatever the parameters are.
        FinalAps estimation = spectrumEstimation(parameter, spectrum, idResult, j);
        LOG.fine("\n\nit " + j + " \nparameter : " + parameter.toString() + "chi2 :" + estimation.getChi2());
        // Separate FinalAps objects are built for evolution and bestResult, so a later setLast on
        // one does not change the other.
        estimation = new FinalAps(parameter, estimation.getNumIter(), estimation.getChi2(), estimation.getSpectrum());
        FinalAps bestResult = new FinalAps(parameter, estimation.getNumIter(), estimation.getChi2(), estimation.getSpectrum());
        evolution.add(estimation);
        // iterate with the final functions until the nearest grid node no longer changes
        if ((bfFunctions != null)) {
            extractor.setProjectedData(bfFunctions);
            int gridElems = gridParametersMap.size();
            int bElems = bfFunctions.getNElems();
            // Node indices address both the grid and the Bf functions, so their counts must match.
            if (gridElems == bElems) {
                GridNodeParameters spectralParameters = new GridNodeParameters(parameter);
                // The loop starts from the grid node nearest the initial parameters.
                idResult = gridParametersMap.nearestIndex(spectralParameters);
                // Starting at infinity makes the first Bf step that succeeds always become
                // bestResult.
                double chi2Ref = Double.POSITIVE_INFINITY;
                do {
                    idNum = idResult;
                    parameter = extractor.extract(idNum, spectrum);
                    // A NaN in any parameter stops the loop and returns the best result so far,
                    // without setting its last flag.
                    for (int k = 0; k < parameter.getParametersArray().length; k++) {
                        if (Double.isNaN(parameter.getParametersArray()[k])) {
                            return bestResult;
                        }
                    }
                    j++;
                    try {
                        // j counts the Bf steps from 1, and each step is estimated around the node
                        // its projection used.
                        estimation = spectrumEstimation(parameter, spectrum, idNum, j);
                        estimation.setFailed(gridParametersMap.isFailed());
                        double chi2 = estimation.getChi2();
                        LOG.fine("\n\nit " + j + " \nparameter : " + parameter.toString() + "chi2 :" + estimation.getChi2());
                        evolution.add(estimation);
                        if (chi2 < chi2Ref) {
                            chi2Ref = chi2;
                            bestResult = new FinalAps(parameter, estimation.getNumIter(), estimation.getChi2(), estimation.getSpectrum(), gridParametersMap.isFailed());
                        }
                    } catch (ExtractorException e) {
                        LOG.warning(e.getMessage());
                        // A failed step is recorded with no chi2 and is never taken as bestResult.
                        evolution.add(new FinalAps(parameter, j));
                    }
                    spectralParameters = new GridNodeParameters(parameter);
                    // The loop ends when the nearest node stays the same, or after at most
                    // iterations-1 steps; for example, iterations 5 allows j from 1 to 4, and at
                    // least one step always runs.
                    idResult = gridParametersMap.nearestIndex(spectralParameters);
                } while ((idNum != idResult) && (j < iterations - 1));
            } else {
                // The counts mismatch, so Bf functions cannot be indexed by grid node.
                throw new ExtractorException("difference between grid node number (" + gridElems + " )and Bf functions number ( " + bElems + ")");
            }
        }
        // Convergence on a nonzero node returns the last evolution entry flagged 1; for example,
        // idNum=idResult=7 gives flag 1, while node 0 or a run with no Bf functions counts as not
        // converged.
        if ((idNum == idResult) && (idNum != 0)) {
            bestResult = evolution.lastElement();
            bestResult.setLast(1);
        } else {
            // Otherwise the lowest-chi2 result, or the initial one, is flagged 2.
            bestResult.setLast(2);
        }
        return bestResult;
    }


    /**
     * @return current evolution of spectral parameters.
     */
    public Vector<FinalAps> getStellarParametersEvolution() {
        // The vector is replaced on each extract call.
        return evolution;
    }


}
