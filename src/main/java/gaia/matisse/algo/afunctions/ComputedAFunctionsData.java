/*
 * Turns per-node B functions into A functions and uses them to model spectra. For each grid node
 * id, the constructor stacks the B functions of all theta types into a matrix, inverts its Gram
 * matrix B·Bᵀ and forms A = (B·Bᵀ)⁻¹·B. As a result, the dot product of the A function of type k
 * with the B function of type j is 1 when k equals j and 0 otherwise. The regression coefficients
 * of each type are kept beside the A functions. computeSpectrum then weights each A function by
 * the parameter offset from the grid node and adds the nominal spectrum. Both maps are filled
 * once, in the constructor, before any other call.
 */
package gaia.matisse.algo.afunctions;

import gaia.matisse.exception.DimensionException;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.BFunctions;
import gaia.matisse.struct.Coefficients;
import gaia.matisse.struct.ProjectionData;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * class for creation and management of A Functions from the preformatted data
 * <p>
 *
 *########################################################
 *
 *             DATA ===> BFunction ===> A Functions
 *
 *########################################################
 * <p>
 *
 */
public class ComputedAFunctionsData implements AFunctions {

    /**
     * Per theta type, one A function per grid node, indexed by the same id as the B functions.
     */
    private HashMap<ThetaType, Vector<double[]>> aFunctions;

    /**
     * Per theta type, the regression coefficients from the projection data, which computeSpectrum
     * reads to turn a parameter value into an A-function weight.
     */
    private HashMap<ThetaType, Vector<Coefficients>> coefficientsSet;

    private final int spectrumSize, spectrumNum;

    private static final Logger LOG = Logger.getLogger("matisse");

    /**
     * a functions builder constructor
     *
     * @param projectedData input projected data on B Functions
     * @throws ExtractorException
     */
    public ComputedAFunctionsData(BFunctions projectedData) throws ExtractorException {
        // The node count and pixel count come from the first theta type only; every other type is
        // expected to hold as many B functions of the same length.
        this.spectrumNum = projectedData.get(ThetaType.values()[0]).getbfunctions().size();
        this.spectrumSize = projectedData.get(ThetaType.values()[0]).getbfunctions().get(0).length;
        compute(projectedData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<ThetaType, Vector<double[]>> getAFunctions() {
        return aFunctions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] computeSpectrum(StellarParametersSet<ThetaType> grid, StellarParametersSet<ThetaType> stellarParametersSet, int id, double[] nominalSpec) throws DimensionException, ExtractorException {

        // Starts at zero and accumulates the weighted A functions of every theta type present in
        // stellarParametersSet; types absent from it contribute nothing.
        double[] spec = new double[spectrumSize];
        for (ThetaType type : stellarParametersSet.getKeys()) {
            StellarParameter param = stellarParametersSet.get(type);
            StellarParameter paramGrid = grid.get(type);
            if (aFunctions.get(type).get(id) != null) {
                double[] aSpec = aFunctions.get(type).get(id);
                Vector<Coefficients> coefficients = coefficientsSet.get(type);
                if (aSpec.length != spectrumSize) {
                    throw new DimensionException(aSpec.length, spectrumSize);
                }

                double slope = coefficients.get(id).getRegr1();
                double offset = coefficients.get(id).getRegr2();
                double mean = coefficients.get(id).getMean();

                // Inverts the centered extractor's linear scaling to get the weight of this A
                // function. For example, theta 5100, grid 5000, offset 20, mean 10 and slope 2
                // give (5100 - 5000 - 20 - 10) / 2 = 35. A zero slope gives an infinite or NaN
                // weight.
                double val = (param.getTheta() - paramGrid.getTheta() - offset - mean) / slope;

                for (int i = 0; i < spec.length; i++) {
                    spec[i] += val * aSpec[i];
                }
            } else {
                // An undefined A function leaves the spectrum without that type's contribution
                // instead of failing.
                LOG.warning("a function " + id + " not defined");
            }

        }

        // nominalSpec must have at least spectrumSize values; any values beyond that are ignored.
        for (int i = 0; i < spec.length; i++) {
            spec[i] = spec[i] + nominalSpec[i];
        }
        return spec;
    }

    /**
     * main compute function of the A Functions
     *
     * @param projectedData input projected data on B Functions
     * @throws ExtractorException
     */
    private void compute(HashMap<ThetaType, ProjectionData> projectedData) throws ExtractorException {
        aFunctions = new HashMap<ThetaType, Vector<double[]>>();

        coefficientsSet = new HashMap<ThetaType, Vector<Coefficients>>();

        int paramSize = ThetaType.values().length;
        // One inverted paramSize by paramSize Gram matrix per node; every entry starts at zero.
        double[][][] invCor = new double[spectrumNum][paramSize][paramSize];

        LOG.fine("processing A functions ");
        for (int id = 0; id < spectrumNum; id++) {

            double[][] basis = new double[paramSize][spectrumSize];

            for (ThetaType type : ThetaType.values()) {
                basis[type.ordinal()] = projectedData.get(type).getbfunctions().get(id);
            }
            // Rows are theta types in ordinal order and columns are pixels, so the matrix times
            // its transpose gives the dot products between every pair of this node's B functions.
            RealMatrix matrix = new Array2DRowRealMatrix(basis);
            RealMatrix transposed = matrix.transpose();
            RealMatrix correlation;

            try {
                correlation = matrix.multiply(transposed);
                // MatrixUtils.inverse reports a singular matrix with a RuntimeException; when it
                // throws, invCor[id] keeps the zeros from its allocation, so every A function of
                // this node comes out zero.
                invCor[id] = MatrixUtils.inverse(correlation).getData();
            } catch (RuntimeException e) {
                if (e.getMessage().contains("singular")) {
                    LOG.warning("correlation matrix is singular for B function :" + id + " . Inverse Matrix set to zero : the A function will be zero");
                    invCor[id] = new double[paramSize][paramSize];
                }

            }
        }

        for (ThetaType type : ThetaType.values()) {
            Vector<double[]> arrayAFun = new Vector<double[]>();
            for (int id = 0; id < spectrumNum; id++) {
                LOG.fine("processing A function " + type.getLabel() + " : " + id);
                double[] aFunction = new double[spectrumSize];
                // Pixel i of this type's A function is row type.ordinal() of the inverse dotted
                // with the B-function values at pixel i; for example, an inverse row {2, -1} with
                // B values 0.5 and 0.3 gives 2·0.5 − 1·0.3 = 0.7.
                for (int i = 0; i < spectrumSize; i++) {
                    double sum = 0.;
                    for (int j = 0; j < paramSize; j++) {
                        sum += invCor[id][type.ordinal()][j] * projectedData.get(ThetaType.values()[j]).getbfunctions().get(id)[i];
                    }
                    aFunction[i] = sum;
                }
                arrayAFun.addElement(aFunction);

            }
            aFunctions.put(type, arrayAFun);
            // The coefficients share the node indexing of the A functions, which computeSpectrum
            // relies on when it reads both with the same id.
            this.coefficientsSet.put(type, projectedData.get(type).getcoeffs());
        }

    }

}
