package gaia.matisse.algo.afunctions;

import gaia.matisse.exception.DimensionException;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;

import java.util.HashMap;
import java.util.Vector;

/**
 * this interface descibes the basic behavior of A Functions
 *
 */
public interface AFunctions {

    /**
     * returns the A functions computed in the basic form of the algorithm
     *
     * @return the A functions computed in the basic form of the algorithm
     */
    public HashMap<ThetaType, Vector<double[]>> getAFunctions();

    /**
     * returns the computed spectrum model
     *
     * @param grid grid node parameters
     * @param tableSpecStellarParams spectrum parameters
     * @param id index of the current gsp
     * @param nominalSpec nominal spectrum added to the model
     * @return the computed spectrum model
     * @throws DimensionException
     * @throws ExtractorException
     */
    public double[] computeSpectrum(StellarParametersSet<ThetaType> grid, StellarParametersSet<ThetaType> tableSpecStellarParams, int id, double[] nominalSpec) throws DimensionException, ExtractorException;

}
