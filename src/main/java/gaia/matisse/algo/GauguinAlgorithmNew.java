/*
 * Refines a first estimate from a preliminary algorithm with Gauss-Newton iterations over T
 * functions built from the grid, then re-estimates the spectrum at the refined point. GaussNewton
 * is configured once in the constructor with the grid, the T functions and an iteration cap, and
 * is reused by every call; after each compute its iteration count and parameters are read back.
 * The one-argument extract needs the three-argument constructor because it calls the preliminary
 * algorithm, while the two-argument extract starts from parameters given by the caller. Each
 * extract call replaces evolution.
 */
package gaia.matisse.algo;

import gaia.matisse.algo.gaussnewton.GaussNewton;
import gaia.matisse.algo.gaussnewton.Generator;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.Measure;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.util.MathUtils;

import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Gauguin algorithm.
 *
 */
public class GauguinAlgorithmNew extends AbstractAlgorithm {

    /**
     * Maximum number of Gauss Newton iterations.
     */
    private static final int ITER_MAX = 10;
    /**
     * Gauss newton algorithm.
     */
    private GaussNewton gaussNewton;
    /**
     * Current evolution of stellar parameters.
     */
    private Vector<FinalAps> evolution;
    /**
     * Matisse algorithm to compute preliminary step.
     */
    private AbstractAlgorithm algorithm;

    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger("matisse");

    /**
     * @param gridParametersMap grid of parameters.
     * @param measure           measure on parameters.
     */
    public GauguinAlgorithmNew(GridParameters gridParametersMap, LinkedHashMap<Double, Measure> measure) {
        this.algorithmName = AlgorithmName.GAUGUIN;
        this.gridParametersMap = gridParametersMap;
        this.measure = measure;

        LOG.info("T functions generation");
        // The T functions are built from the whole grid once per instance, before GaussNewton
        // receives them.
        double[][][] tFunctions = Generator.buildTfunctions(gridParametersMap);
        gaussNewton = new GaussNewton();
        gaussNewton.setGrid(gridParametersMap);
        gaussNewton.setTfunctions(tFunctions);
        // Each compute call is capped at ITER_MAX, that is 10, Gauss-Newton iterations.
        gaussNewton.setIterMax(ITER_MAX);
    }

    /**
     * @param gridParametersMap grid of parameters.
     * @param measure           measures.
     * @param algorithm         matisse algorithm to compute preliminary step.
     */
    public GauguinAlgorithmNew(GridParameters gridParametersMap, LinkedHashMap<Double, Measure> measure, AbstractAlgorithm algorithm) {
        // The delegated constructor sets the name to GAUGUIN, and it is overwritten only when the
        // preliminary algorithm is a MatisseAlgorithm.
        this(gridParametersMap, measure);
        this.algorithm = algorithm;
        if (algorithm instanceof MatisseAlgorithm) {
            this.algorithmName = AlgorithmName.MATISSE_GAUGUIN;
        }
    }

    /**
     * Calculated stellar parameters for a given spectrum.
     *
     * @param spectrum given spectrum.
     * @return stellar parameters of the star.
     * @throws ExtractorException when parameters are null or incoherent.
     */
    @Override
    public FinalAps extract(ArraySpectrum spectrum) throws ExtractorException {
        evolution = new Vector<>();
        // algorithm must be non-null here, which only the three-argument constructor provides.
        FinalAps first = algorithm.extract(spectrum);
        // Only the first result is kept, not the preliminary algorithm's own evolution.
        evolution.addElement(first);
        int j = 0;
        // Any NaN in the starting point returns the first estimate unchanged; the logged name is
        // taken from ThetaType by position j.
        for (Double value : first.getSpectralParameters().getParametersArray()) {
            if (Double.isNaN(value)) {
                LOG.warning("Nan value for parameter : " + ThetaType.values()[j] + " . Can not perform Gauss newton correction");
                return first;
            }
            j++;
        }
        gaussNewton.compute(spectrum.getFlux(), first.getSpectralParameters().getParametersArray());
        int nIter = gaussNewton.getIteration();
        // Zero iterations means no step was taken, so the first estimate is returned and evolution
        // keeps one element.
        if (nIter > 0) {
            double[] result = gaussNewton.getParameters();
            StellarParametersSet parameters = new StellarParametersSet(gridParametersMap.getTypeClass());
            for (int i = 0; i < gridParametersMap.getTypeClass().getEnumConstants().length; i++) {
                // Gauss-Newton gives no errors here, so each parameter keeps the theta error of
                // the first estimate.
                parameters.put(gridParametersMap.getTypeClass().getEnumConstants()[i], new StellarParameter(result[i], first.getSpectralParameters().get(gridParametersMap.getTypeClass().getEnumConstants()[i]).getThetaError()));
            }
            FinalAps aps;
            try {
                aps = spectrumEstimation(parameters, spectrum, nIter);
            } catch (ExtractorException e) {
                LOG.warning(e.getMessage() + " can not build estimated spectrum");
                LOG.info("compute snr using wavelets");
                // The wavelet SNR is written to the spectrum, and the result keeps the first chi2
                // so the two entries can still be compared.
                double snr = MathUtils.computeSnrUsingWavelets(spectrum.getFlux());
                spectrum.setSNR(snr);
                aps = new FinalAps(parameters, nIter, first.getChi2());
            }
            // The last flag set by the preliminary algorithm is carried over to the refined
            // result.
            aps.setLast(first.isLast());
            // After a refinement, evolution holds two elements: the first estimate, then the
            // refined one.
            evolution.addElement(aps);
            return aps;
        } else {
            return first;
        }


    }


    /**
     * Calculated stellar parameters for a given spectrum and previous parameters.
     *
     * @param spectrum given spectrum.
     * @param p        previous stellar parameters.
     * @return stellar parameters of the star.
     * @throws ExtractorException when parameters are null or incoherent.
     */
    public FinalAps extract(ArraySpectrum spectrum, StellarParametersSet p) throws ExtractorException {
        evolution = new Vector<>();
        // This entry skips the NaN check; p must hold an entry for each enum constant because its
        // theta errors are read below.
        gaussNewton.compute(spectrum.getFlux(), p.getParametersArray());
        int nIter = gaussNewton.getIteration();
        double[] result = gaussNewton.getParameters();
        StellarParametersSet parameters = new StellarParametersSet(gridParametersMap.getTypeClass());
        for (int i = 0; i < gridParametersMap.getTypeClass().getEnumConstants().length; i++) {
            parameters.put(gridParametersMap.getTypeClass().getEnumConstants()[i], new StellarParameter(result[i], p.get(gridParametersMap.getTypeClass().getEnumConstants()[i]).getThetaError()));
        }
        FinalAps aps;
        try {
            aps = spectrumEstimation(parameters, spectrum, nIter);
        } catch (ExtractorException e) {
            LOG.warning(e.getMessage() + " can not build estimated spectrum");
            LOG.info("compute snr using wavelets");
            double snr = MathUtils.computeSnrUsingWavelets(spectrum.getFlux());
            spectrum.setSNR(snr);
            // Unlike the one-argument extract, this fallback records a chi2 of 0.0 because there
            // is no earlier estimate.
            aps = new FinalAps(parameters, nIter, 0.0);
        }
        evolution.addElement(aps);
        return aps;
    }


    /**
     * @return current evolution of stellar parameters.
     */
    public Vector<FinalAps> getStellarParametersEvolution() {
        // The vector is replaced on the next extract call, so callers holding it keep the old run.
        return evolution;
    }


}
