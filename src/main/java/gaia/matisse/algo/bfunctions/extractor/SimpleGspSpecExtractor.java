/*
 * Estimates each stellar parameter of a spectrum from its own mean-subtracted flux, without any
 * grid spectrum or grid parameter value. For node idnum and each theta type, it projects the flux
 * minus its mean onto that node's B function. It then applies the regression scale and offsets and
 * attaches an error built from the projection norms and SNR. Fields written during extract are
 * read by computeError, so each error reflects the type just processed.
 */
package gaia.matisse.algo.bfunctions.extractor;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.BFunctions;
import gaia.matisse.struct.Coefficients;
import gaia.matisse.struct.ProjectionData;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;

/**
 * class for extraction of spectral stellar parameters
 *
 */
public class SimpleGspSpecExtractor implements GspSpecExtractor {

    private double l2Spec;
    /**
     * Must be set through setProjectedData before extract; while it is null, extract throws a
     * NullPointerException on the first lookup.
     */
    private BFunctions projectedData;

    private double l2B;
    private int nPixels;

    private double coeffRegr1;

    /**
     * {@inheritDoc}
     */
    @Override
    public StellarParametersSet extract(int idnum, ArraySpectrum spectrum) throws ExtractorException {
        StellarParametersSet result = new StellarParametersSet(ThetaType.class);
        for (ThetaType type : ThetaType.values()) {
            extract(idnum, type, spectrum);
            result.put(type, extract(idnum, type, spectrum));
        }
        return result;
    }

    private StellarParameter extract(int idnum, ThetaType type, ArraySpectrum spectrum) throws ExtractorException {

        ProjectionData projectionData = projectedData.get(type);

        // A type with no projection data gets a null parameter in the result rather than an
        // exception.
        if (projectionData != null) {
            Coefficients coefficients = projectionData.getcoeffs().get(idnum);
            coeffRegr1 = coefficients.getRegr1();
            double coeffRegr2 = coefficients.getRegr2();
            double coeffMean = coefficients.getMean();

            double[] b0 = projectionData.getbfunctions().get(idnum);
            double[] flux = spectrum.getFlux();

            // Only the B function length is compared with the spectrum size; the loops below run
            // over the flux length.
            if (b0.length != spectrum.size()) {
                throw new ExtractorException("dimension error on parameter " + type.getLabel() + "found : " + b0.length + " expected : " + spectrum.size());
            }

            double meanSpec = 0;
            nPixels = flux.length;
            for (int i = 0; i < nPixels; i++) {
                meanSpec += flux[i];
            }
            // With no pixels, the mean is 0/0, so both it and the parameter become NaN.
            meanSpec /= nPixels;

            double param = 0.;
            for (int i = 0; i < nPixels; i++) {
                param += (flux[i] - meanSpec) * (b0[i]);
            }

            // For example, a projection of 3 with regr1 2, regr2 1 and mean 0.5 gives 6 + 1 + 0.5
            // = 7.5.
            param *= coeffRegr1;
            param += coeffRegr2;
            param += coeffMean;

            l2B = 0.0;
            l2Spec = 0.0;
            for (int i = 0; i < b0.length; i++) {
                l2B += (b0[i] * b0[i]);

            }
            for (int i = 0; i < nPixels; i++) {
                l2Spec += (flux[i] * flux[i]);
            }

            double snr = spectrum.getSNR();
            double sqrtStd2 = computeError(snr);
            return new StellarParameter(param, sqrtStd2);
        }

        return null;
    }

    /**
     * computes the error coming from SR
     * <p>
     * Estim.Err(theta)= 1/N * ||s||^2 * ||b(X)||^2 * (sigma(X)/SNR(S))^2         
     *
     * @param snr continuum signal-to-noise ratio
     * @return the std
     */
    public double computeError(double snr) {

        // Reads the norms, pixel count and regr1 left by the latest extract; before any extract
        // they are all zero, and the result is NaN.
        double std2 = l2B * l2Spec * pow((coeffRegr1 / snr), 2.) / nPixels;

        return sqrt(std2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProjectedData(BFunctions projectedData) {
        this.projectedData = projectedData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BFunctions getProjectedData() {
        return projectedData;
    }

}
