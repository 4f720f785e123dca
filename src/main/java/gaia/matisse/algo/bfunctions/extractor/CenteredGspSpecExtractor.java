/*
 * Estimates each stellar parameter of a spectrum relative to a grid node. For node idnum and each
 * theta type, it projects the flux residual against the node's nominal spectrum onto that node's B
 * function. It then applies the regression scale and offsets and adds the node's parameter value,
 * with an error built from the projection norms and SNR. setProjectedData must be called before
 * extract. Fields written during extract are read by computeError, so each error reflects the type
 * just processed.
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
import gaia.matisse.struct.grid.GridParameters;

/**
 * class for centered extraction of the spectral stellar parameters
 */
public class CenteredGspSpecExtractor implements GspSpecExtractor {

    private final GridParameters<ThetaType> gridParametersMap;
    private BFunctions projectedData;
    /**
     * Norms, pixel count and scale left by the latest extract call; before any extract they are
     * all zero, and computeError then returns NaN.
     */
    private double l2B;
    private double l2Spec;
    private int nPixels;
    private double coeffRegr1;

    public CenteredGspSpecExtractor(GridParameters gridParametersMap) {
        this.gridParametersMap = gridParametersMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StellarParametersSet extract(int idnum, ArraySpectrum spectrum) throws ExtractorException {
        StellarParametersSet result = new StellarParametersSet(ThetaType.class);
        for (ThetaType type : ThetaType.values()) {
            result.put(type, extract(idnum, type, spectrum));
        }
        return result;
    }

    private StellarParameter extract(int idnum, ThetaType thetaType, ArraySpectrum spectrum) throws ExtractorException {

        if (projectedData == null) {
            throw new ExtractorException("BFunction data is null in Extractor. Apply setProjectedData(bFunctions) before");
        }

        ProjectionData projectionData = projectedData.get(thetaType);

        Coefficients coefficients = projectionData.getcoeffs().get(idnum);
        coeffRegr1 = coefficients.getRegr1();
        double coeffRegr2 = coefficients.getRegr2();
        double coeffMean = coefficients.getMean();

        StellarParameter parameterGrid = gridParametersMap.getParameters(idnum).get(thetaType);
        double[] bFunction = projectionData.getbfunctions().get(idnum);
        double[] nominalSpectrum = gridParametersMap.getGridSpectra().get(idnum).getFlux();

        double[] flux = spectrum.getFlux();
        nPixels = flux.length;

        //compute <Spec,b(theta)>  
        double param = 0.;
        // The flux length drives the loop, so the nominal spectrum and B function must be at least
        // that long; for example, a projection of 3 with regr1 2, regr2 1, mean 0.5 and grid value
        // 5000 ends as 6 + 1 + 0.5 + 5000 = 5007.5.
        for (int i = 0; i < nPixels; i++) {
            param += (flux[i] - nominalSpectrum[i]) * (bFunction[i]);
        }

        //scale by regr1
        param *= coeffRegr1;
        // add regr2 + mean
        param += coeffRegr2;
        param += coeffMean;
        //take  +P0
        param += parameterGrid.getTheta();

        l2B = 0.0;
        l2Spec = 0.0;
        for (int i = 0; i < bFunction.length; i++) {
            l2B += (bFunction[i] * bFunction[i]);

        }
        // The spectrum norm uses the raw flux, not the residual used in the projection.
        for (int i = 0; i < nPixels; i++) {
            l2Spec += (flux[i] * flux[i]);
        }

        double snr = spectrum.getSNR();
        double sqrtStd2 = computeError(snr);
        return new StellarParameter(param, sqrtStd2);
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

        // For example, l2B 4, l2Spec 100, regr1 0.5, snr 50 and 100 pixels give 400·0.0001/100 =
        // 0.0004 and a std of 0.02; an SNR of zero gives an infinite or NaN result.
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
