package gaia.matisse.algo;

import gaia.matisse.algo.gaussnewton.GaussNewton;
import gaia.matisse.algo.gaussnewton.Generator;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.Measure;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.util.MathUtils;

import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Gauguin algorithm.
 *
 */
public class GauguinAlgorithm extends AbstractAlgorithm {

    /**
     * Limitation of the span of the grid.
     */
    private static final double STEP_GRID_MAX = 0.01;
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
    public GauguinAlgorithm(GridParameters gridParametersMap, LinkedHashMap<Double, Measure> measure) {
        // T functions are generated once from the grid and shared by every Gauss-Newton run. This
        // constructor leaves the preliminary algorithm null, so only extract(spectrum, p) works on
        // such an instance.
        this.algorithmName = AlgorithmName.GAUGUIN;
        this.gridParametersMap = gridParametersMap;
        this.measure = measure;

        LOG.info("T functions generation");
        double[][][] tFunctions = Generator.buildTfunctions(gridParametersMap);
        gaussNewton = new GaussNewton();
        gaussNewton.setGrid(gridParametersMap);
        gaussNewton.setTfunctions(tFunctions);
        gaussNewton.setStepGridMax(STEP_GRID_MAX);
    }

    /**
     * @param gridParametersMap grid of parameters.
     * @param measure           measures.
     * @param algorithm         matisse algorithm to compute preliminary step.
     */
    public GauguinAlgorithm(GridParameters gridParametersMap, LinkedHashMap<Double, Measure> measure, AbstractAlgorithm algorithm) {
        this(gridParametersMap, measure);
        this.algorithm = algorithm;
        // Only a Matisse preliminary step renames this to MATISSE_GAUGUIN; any other keeps
        // GAUGUIN.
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
        // Evolution lists the preliminary steps, then the Gauss-Newton steps. The returned aps is
        // not appended.
        FinalAps first = algorithm.extract(spectrum);
        evolution.addAll(algorithm.getStellarParametersEvolution());
        // Gauss-Newton starts from the preliminary parameters. Its result array is read back below
        // in the enum constant order of the type class.
        gaussNewton.compute(spectrum.getFlux(), first.getSpectralParameters().getParametersArray());
        evolution.addAll(gaussNewton.getEvolution());
        int nIter = gaussNewton.getIteration();
        double[] result = gaussNewton.getParameters();
        StellarParametersSet parameters = new StellarParametersSet(gridParametersMap.getTypeClass());
        for (int i = 0; i < gridParametersMap.getTypeClass().getEnumConstants().length; i++) {
            // Gauss-Newton yields values only, so each error is carried over from the preliminary
            // result.
            parameters.put(gridParametersMap.getTypeClass().getEnumConstants()[i], new StellarParameter(result[i], first.getSpectralParameters().get(gridParametersMap.getTypeClass().getEnumConstants()[i]).getThetaError()));
        }
        FinalAps aps;
        try {
            aps = spectrumEstimation(parameters, spectrum, nIter);
        } catch (ExtractorException e) {
            LOG.fine(e.getMessage() + " can not build estimated spectrum");
            LOG.fine("compute snr using wavelets");
            double snr = MathUtils.computeSnrUsingWavelets(spectrum.getFlux());
            spectrum.setSNR(snr);
            // The fallback reuses the preliminary chi2, which belongs to the preliminary
            // parameters, not to these.
            aps = new FinalAps(parameters, nIter, first.getChi2());
        }
        // Set on both paths from the Gauss-Newton interpolation state.
        aps.setFailed(gaussNewton.isInterpFailed());
        return aps;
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
        // There is no preliminary step: Gauss-Newton starts from p, errors come from p, and
        // evolution ends up holding only the returned aps.
        evolution = new Vector<>();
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
            // The fallback result carries no chi2, since this overload has no earlier estimate.
            aps = new FinalAps(parameters, nIter);
        }
        evolution.addElement(aps);
        return aps;
    }


    /**
     * @return current evolution of stellar parameters.
     */
    public Vector<FinalAps> getStellarParametersEvolution() {
        return evolution;
    }


}
