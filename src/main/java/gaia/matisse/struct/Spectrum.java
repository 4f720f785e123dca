/*
 * Contract for a spectrum sampled from a minimum wavelength at a fixed step, with flux and
 * flux-error arrays, SNR, VRot and a zero test.
 */
package gaia.matisse.struct;

public interface Spectrum {

    public double getLambdaMin();
    public double getLambdaStep();
    void setLambdaMin(double lambdaMin);
    void setLambdaStep(double lambdaStep);
    void setFlux(double[] f_AB);
    void setFluxError(double[] error_f);
    public double[] getFlux();
    public double[] getFluxError();
    public int size();
    public double getSNR();
    public double getVRot();
    boolean isZero();
}
