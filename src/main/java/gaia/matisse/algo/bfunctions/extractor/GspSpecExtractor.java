package gaia.matisse.algo.bfunctions.extractor;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.BFunctions;
import gaia.matisse.struct.StellarParametersSet;

/**
 * Interface class for extraction of spectral stellar parameters
 */
public interface GspSpecExtractor {

    /**
     * injects the projected data on each B function
     *
     * @param projectedData projected data on the B functions
     */
    public void setProjectedData(BFunctions projectedData);

    /**
     * returns the projected data on each B function
     *
     * @return the projected data on each B function
     */
    public BFunctions getProjectedData();

    /**
     * extracts the stellar spectral parameter of a given spectrum
     *
     * @param idnum spectrum identifier
     * @param spectrum spectrum
     * @return the stellar parameter set (T,logg,M/H..)
     * @throws ExtractorException
     */
    public StellarParametersSet extract(int idnum, ArraySpectrum spectrum) throws ExtractorException;

}
