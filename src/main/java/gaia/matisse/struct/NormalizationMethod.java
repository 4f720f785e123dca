package gaia.matisse.struct;

/**
 * This interface indicate several key parameters used in a normalization process. It is
 * implemented by classes dealing with different normalization algorithms.
 */
public interface NormalizationMethod {
    /**
     * The number of iterations used by the normalization procedure.
     */
    public int getIterations();
    /**
     * The order used to fit the resulting continuum in the normalization procedure. 
     */
    public int getOrderContinuumFit();
    /**
     * The debug Mode of the normalization procedure.
     */
    public boolean getDebugMode();

}
