package gaia.matisse.algo;

import gaia.matisse.algo.afunctions.AFunctions;
import gaia.matisse.algo.bayesian.Bayesian;
import gaia.matisse.exception.DimensionException;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.exception.OutOfGridException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.FinalApsSet;
import gaia.matisse.struct.Measure;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.util.MathUtils;

import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Parent class for generic algorithm.
 */
public abstract class AbstractAlgorithm {


    /**
     * Grid of parameters.
     */
    protected GridParameters gridParametersMap;

    /**
     * Name of the algorithm.
     */
    protected AlgorithmName algorithmName;

    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger("matisse");

    /**
     * Photometry parameters.
     */
    protected FinalApsSet photometryParameters;


    /**
     * Measures.
     */
    protected LinkedHashMap<Double, Measure> measure;

    /**
     * A functions used to estimate spectra around a grid node.
     */
    protected AFunctions aFunctions;


    /**
     * @param spectrum observed spectrum.
     * @return final structure of estimation.
     * @throws ExtractorException in case of error few parameters is null or incoherent.
     */
    public abstract FinalAps extract(ArraySpectrum spectrum) throws ExtractorException;

    /**
     * @param photometryParameters photometry parameters.
     */
    public void setPhotometryParameters(FinalApsSet photometryParameters) {
        this.photometryParameters = photometryParameters;
    }


    /**
     * @return name of algorithm.
     */

    public AlgorithmName getAlgorithmName() {
        return algorithmName;
    }


    /**
     * @return vector off final structure of estimation.
     */
    public abstract Vector<FinalAps> getStellarParametersEvolution();

    /**
     * @param aps         current final structure of estimation.
     * @param spectrum    observed spectrum.
     * @return corrected final structure of estimation.
     */
    public FinalAps bayesianCorrection(FinalAps aps, ArraySpectrum spectrum) throws ExtractorException {
        // Each Bayesian measure is applied to the original parameters, not chained. The candidate
        // with the strictly lowest chi2 wins, so ties keep the earlier one. With no measures the
        // input aps is returned unchanged.
        StellarParametersSet parameters = aps.getSpectralParameters();
        double chi2 = aps.getChi2();
        if (measure != null) {
            // Keys only give the count; measures are tried in the map's insertion order.
            Double[] snrArray = measure.keySet().toArray(new Double[measure.size()]);
            Measure[] measures = measure.values().toArray(new Measure[measure.size()]);
            for (int i = 0; i < snrArray.length; i++) {
                Bayesian bayesian = new Bayesian(measures[i]);
                StellarParametersSet correctedParameters = bayesian.compute(parameters);
                // This calls the grid-interpolation overload at iteration 0, so aFunctions do not
                // apply here, and each call may update the observed spectrum's SNR.
                FinalAps aps2 = this.spectrumEstimation(correctedParameters, spectrum, 0);
                if (aps2.getChi2() < chi2) {
                    aps = aps2;
                    chi2 = aps2.getChi2();
                }
            }
        }
        return aps;
    }

    /**
     * Compute chi2 between observed and estimated spectra and set their snr.
     *
     * @param spectrum  observed spectrum.
     * @param estimated estimated spectrum.
     * @return c2 estimator.
     */
    private double computeChi2(ArraySpectrum spectrum, ArraySpectrum estimated) {
        // Chi2 is computed before any SNR is set. SNR comes from flux errors first, then from
        // residuals against the estimate if that gives NaN or 0, then from wavelets if residuals
        // give NaN.
        double chi2 = spectrum.chi2(estimated);
        try {
            double snr = Double.NaN;
            if (spectrum.getFluxError() != null) {
                snr = MathUtils.snrUsingErrors(spectrum.getFlux(), spectrum.getFluxError());
            }
            if (Double.isNaN(snr) || snr == 0) {
                snr = MathUtils.snr(spectrum.getFlux(), estimated.getFlux());
                if (Double.isNaN(snr)) {
                    LOG.fine("fail on snr computation. Use wavelet estimation");
                    snr = MathUtils.computeSnrUsingWavelets(spectrum.getFlux());
                }
            }
            // A fixed observed spectrum keeps its SNR; the estimate always receives the computed
            // one.
            if (!spectrum.isFixed()) {
                spectrum.setSNR(snr);
            }
            estimated.setSNR(snr);
        } catch (MatisseException e) {
            LOG.fine("can not estimate snr");
        }
        return chi2;
    }


    /**
     * Calculates the estimated spectrum with AFunctions.
     *
     * @param parameters parameters from afunctions.
     * @param spectrum   observed spectrum.
     * @param idResult   index of Functions to use to interpolated spectrum.
     * @param iteration  number of iteration.
     * @return final structure of estimation.
     * @throws ExtractorException when parameters are null or incoherent.
     */
    protected FinalAps spectrumEstimation(StellarParametersSet parameters, ArraySpectrum spectrum, int idResult, int iteration) throws ExtractorException {
        // Without A functions this falls back to grid interpolation and ignores idResult.
        if (aFunctions == null) {
            return spectrumEstimation(parameters, spectrum, iteration);
        }
        // idResult selects both the node parameters and the node spectrum, so it must be a valid
        // grid index.
        StellarParametersSet set = gridParametersMap.getParameters(idResult);
        double[] currentNominalSpectrum = ((ArraySpectrum) gridParametersMap.getGridSpectra().get(idResult)).getFlux();
        try {
            double[] interpolated = aFunctions.computeSpectrum(set, parameters, idResult, currentNominalSpectrum);
            ArraySpectrum estimated = new ArraySpectrum(iteration, interpolated, spectrum.getLambdaMin(), spectrum.getLambdaStep());
            double chi2 = computeChi2(spectrum, estimated);
            return new FinalAps(parameters, iteration, chi2, estimated);
        } catch (DimensionException e) {
            // Only the message of the DimensionException is kept.
            throw new ExtractorException(e.getMessage());
        }
    }


    /**
     * Calculates the estimated spectrum.
     *
     * @param parameters parameters from afunctions.
     * @param spectrum   observed spectrum.
     * @param iteration  number of iteration.
     * @return final structure of estimation.
     * @throws ExtractorException when parameters are null or incoherent.
     */
    protected FinalAps spectrumEstimation(StellarParametersSet parameters, ArraySpectrum spectrum, int iteration) throws ExtractorException {
        try {
            double[] interpolated = gridParametersMap.interpolate(new GridNodeParameters(parameters));
            // The estimate takes the observed lambda start and step, so both spectra share one
            // wavelength axis.
            ArraySpectrum estimated = new ArraySpectrum(iteration, interpolated, spectrum.getLambdaMin(), spectrum.getLambdaStep());
            double chi2 = computeChi2(spectrum, estimated);
            return new FinalAps(parameters, iteration, chi2, estimated);
        } catch (OutOfGridException e) {
            double snr = MathUtils.computeSnrUsingWavelets(spectrum.getFlux());
            LOG.fine("snr estimation using wavelets : " + snr);
            // A fixed observed spectrum keeps its SNR, as in computeChi2.
            if (!spectrum.isFixed()) {
                spectrum.setSNR(snr);
            }
            return new FinalAps(parameters, iteration);
        }
    }
}
