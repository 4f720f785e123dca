/*
 * Builds, for each grid node and each stellar parameter, finite-difference derivatives of the node
 * spectra, then turns them into T functions. A node's T functions are the rows of the inverse
 * normal matrix applied to its derivatives, divided by the local grid spacing. buildTfunctions
 * calls buildDFunctions, which fills the static deltaGrid spacing table; buildTfunctions then
 * hands that table to the grid. GaussNewton later dots a spectrum residual with the interpolated T
 * functions and multiplies the clamped result by that same spacing to get each parameter step.
 */
package gaia.matisse.algo.gaussnewton;

import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.GridElement;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.math3.exception.NoDataException;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Builds the derivative (D) and T functions of a grid for the Gauss-Newton process.
 */
public class Generator {

    /**
     * Exception logger
     */
    private static final Logger  LOG = Logger.getLogger("matisse");
    /**
     * Distance grid
     */
    private static double[][] deltaGrid;

    /**
     * Builds the finite-difference derivatives of the spectra along each parameter.
     *
     * @param gridParametersMap grid
     * @param nominalSpectra spectra of the grid nodes
     * @return derivatives per parameter, node and pixel
     */
    public static double[][][] buildDFunctions(GridParameters gridParametersMap, double[][] nominalSpectra) {

        // deltaGrid is reallocated on every call and shared through a static field, so
        // buildTfunctions must read it right after this method returns.
        int nParams = gridParametersMap.getTypeClass().getEnumConstants().length;
        deltaGrid = new double[nParams][nominalSpectra.length];
        double[][][] dFunctions = new double[nParams][nominalSpectra.length][nominalSpectra[0].length];

        // Each entry key serves as the row index into nominalSpectra, deltaGrid and dFunctions, so
        // keys must lie below nominalSpectra.length.
        for (Iterator<Map.Entry<Integer, GridNodeParameters>> it = gridParametersMap.entrySet().iterator(); it.hasNext();) {

            Map.Entry<Integer, GridNodeParameters> entry = it.next();
            int currentIndex = entry.getKey();
            GridNodeParameters gridParameters = entry.getValue();

            for (int index = 0; index < nParams; index++) {
                // 0.5 averages the forward and backward difference quotients for interior nodes;
                // edge cases below reset it to 1 because one quotient becomes zero.
                double factor = 0.5;
                double delta = gridParametersMap.getDelta()[index];
                int previous = gridParametersMap.getPreviousNode(gridParametersMap.getTypeClass().getEnumConstants()[index], gridParameters);
                int next = gridParametersMap.getNextNode(gridParametersMap.getTypeClass().getEnumConstants()[index], gridParameters);
                double deltaNext;
                double deltaPrevious;
                // With no neighbour on either side, next and previous both point at the node
                // itself, so both quotients are zero and the derivative is zero.
                if (previous == -1 && next == -1) {
                    // this point is not considered
                    next = currentIndex;
                    previous = currentIndex;
                    deltaGrid[index][currentIndex] = delta;
                    deltaNext = delta;
                    deltaPrevious = delta;
                } else if (previous == -1) {
                    // At the lower edge previous becomes the current node, which zeroes the
                    // backward quotient; factor 1 leaves a plain forward difference.
                    previous = currentIndex;
                    factor = 1.;
                    deltaNext = ((GridNodeParameters) gridParametersMap.get(next)).getParamsAsArray()[index] - gridParameters.getParamsAsArray()[index];
                    deltaPrevious = deltaNext;
                    deltaGrid[index][currentIndex] = deltaNext;
                } else if (next == -1) {
                    next = currentIndex;
                    factor = 1.;
                    deltaPrevious = gridParameters.getParamsAsArray()[index] - ((GridNodeParameters) gridParametersMap.get(previous)).getParamsAsArray()[index];
                    deltaNext = deltaPrevious;
                    deltaGrid[index][currentIndex] = deltaPrevious;
                } else {
                    deltaPrevious = gridParameters.getParamsAsArray()[index] - ((GridNodeParameters) gridParametersMap.get(previous)).getParamsAsArray()[index];
                    deltaNext = ((GridNodeParameters) gridParametersMap.get(next)).getParamsAsArray()[index] - gridParameters.getParamsAsArray()[index];
                    // Interior spacing is the mean of both gaps. For example, neighbours at 4000
                    // and 4750 around 4250 give gaps of 250 and 500, so the spacing is 375.
                    deltaGrid[index][currentIndex] = (deltaNext + deltaPrevious) / 2.;
                }

                // If the grid's nominal step for this parameter is near zero, the derivatives for
                // it stay zero at this node.
                if (Math.abs(delta) > 1e-15) {

                    for (int k = 0; k < nominalSpectra[0].length; k++) {
                        double val = factor * ((nominalSpectra[next][k] - nominalSpectra[currentIndex][k]) / deltaNext + (nominalSpectra[currentIndex][k] - nominalSpectra[previous][k]) / deltaPrevious);
                        dFunctions[index][currentIndex][k] = val;
                    }
                }
            }
        }
        return dFunctions;
    }

    /**
     * Builds the T functions of the grid and stores the grid spacing in it.
     *
     * @param gridParametersMap grid
     * @return T functions per parameter, node and pixel
     */
    public static double[][][] buildTfunctions(GridParameters gridParametersMap) {

        Vector<ArraySpectrum> nominal = gridParametersMap.getGridSpectra();
        int nLig = nominal.size();
        // The pixel count comes from the first spectrum, so an empty grid fails here, and every
        // spectrum must have at least that many fluxes.
        int nCol = nominal.get(0).size();
        double[][] nominalSpectra = new double[nLig][nCol];

        for (int i = 0; i < nLig; i++) {
            nominalSpectra[i] = (nominal.get(i)).getFlux();
        }

        int nDim = gridParametersMap.getTypeClass().getEnumConstants().length;
        double[][][] tFunctions = new double[nDim][nominalSpectra.length][nominalSpectra[0].length];
        double[][][] dFunctions;
        dFunctions = buildDFunctions(gridParametersMap, nominalSpectra);
        // This must follow buildDFunctions, since only that call creates the spacing table; the
        // grid keeps this array even if a later build allocates a new one.
        gridParametersMap.setDeltaGrid(deltaGrid);
        double[][] c = new double[nDim][nDim];
        double[][] d;
        for (int il = 0; il < nominalSpectra.length; il++) {
            if (!gridParametersMap.getTypeClass().equals(GridElement.class)) {
                LOG.fine("processing T function : " + il);
            }
            for (int i = 0; i < nDim; i++) {
                for (int j = 0; j < nDim; j++) {
                    c[i][j] = 0.;
                    for (int ic = 0; ic < nominalSpectra[il].length; ic++) {
                        // c is the Gram matrix of this node's derivative vectors (the Gauss-Newton
                        // normal matrix). Its diagonal is a sum of squares, so a row is all zero
                        // exactly when that parameter's derivative is zero.
                        c[i][j] += dFunctions[i][il][ic] * dFunctions[j][il][ic];
                    }
                }
            }

            Array2DRowRealMatrix matrix = new Array2DRowRealMatrix(c);
            d = new double[nDim][nDim];
            try {
                // The inverse of c becomes d. If inversion fails, d stays the zero matrix
                // allocated just above, apart from what the sub-matrix path writes back.
                d = MatrixUtils.inverse(matrix).getData();

            } catch (SingularMatrixException e) {
                // invert only the sub-matrix of the parameters with non-zero rows
                boolean[] delta = new boolean[nDim];
                // Only parameters whose row has a nonzero entry are kept, which removes the
                // zero-derivative parameters that made c singular.
                int dimSubMat = 0;
                for (int i = 0; i < nDim; i++) {
                    for (int j = 0; j < nDim; j++) {
                        if (c[i][j] != 0.0d) {
                            delta[i] = true;
                        }
                    }
                }
                for (int i = 0; i < delta.length; i++) {
                    if (delta[i]) {
                        dimSubMat++;
                    }
                }
                double[][] subSpace = new double[dimSubMat][dimSubMat];
                int i = 0;
                int j = 0;
                // The kept entries are copied in row-major order, with j wrapping at dimSubMat.
                // For example, with nDim 3 and rows 0 and 2 kept, subSpace is [[c00, c02], [c20,
                // c22]].
                for (int l = 0; l < nDim; l++) {
                    for (int k = 0; k < nDim; k++) {
                        if (delta[k] && delta[l]) {
                            subSpace[i][j] = c[l][k];
                            j++;
                            if (j % dimSubMat == 0) {
                                j = 0;
                                i++;
                            }
                        }
                    }
                }

                try {
                    matrix = new Array2DRowRealMatrix(subSpace);
                } catch (IndexOutOfBoundsException ex) {
                    LOG.fine("sub space dimension is " + subSpace.length);
                } catch (NoDataException exx) {
                    // When no parameter is kept, dimSubMat is zero; the 1x1 zero matrix then fails
                    // to invert, and d stays all zero.
                    LOG.fine("no data available. Space dimension is zero. Force to create a zero value");
                   matrix = new Array2DRowRealMatrix(1,1);
                }

                try {
                    subSpace = MatrixUtils.inverse(matrix).getData();
                } catch (SingularMatrixException ex) {
                    StringBuffer msg = new  StringBuffer();
                    for (double[] subSpace1 : subSpace) {
                        msg.append("| ");
                        for (int jj = 0; jj < subSpace1.length; jj++) {
                            msg.append(subSpace1[jj]).append(" ");
                        }
                        msg.append("|\n");
                    }
                    LOG.fine("\nmatrix singular for T function "+il+" \n "+msg.toString()+"\nThe grid should not be regular around this node");
                    // A block that is still singular has no inverse: d stays all zero for this node.
                    subSpace = new double[dimSubMat][dimSubMat];
                }

                i = 0;
                j = 0;
                // The inverted block is scattered back in the same order, so rows and columns of
                // dropped parameters remain zero. Their T functions are therefore zero, and
                // GaussNewton does not move those parameters from this node.
                for (int k = 0; k < nDim; k++) {
                    for (int l = 0; l < nDim; l++) {
                        if (delta[l] && delta[k]) {
                            d[k][l] = subSpace[i][j];
                            j++;
                            if (j % dimSubMat == 0) {
                                j = 0;
                                i++;
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < nDim; i++) {
                for (int ic = 0; ic < nominalSpectra[il].length; ic++) {
                    tFunctions[i][il][ic] = 0.;
                    for (int j = 0; j < nDim; j++) {
                        tFunctions[i][il][ic] += d[i][j] * dFunctions[j][il][ic];
                    }
                    // Dividing by the spacing expresses the step in grid-spacing units.
                    // GaussNewton clamps this value to stepGridMax and multiplies it back by
                    // deltaGrid before adding it to the parameter.
                    tFunctions[i][il][ic] /= deltaGrid[i][il];
                }
            }
        }

        return tFunctions;
    }
}
