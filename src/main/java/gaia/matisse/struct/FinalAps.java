/*
 * Carries the outcome of a fit: the parameter set, iteration count, chi2, an optional spectrum, an
 * integer last marker and a failed flag. Every constructor goes through the two-argument one,
 * which sets chi2 to NaN, last to 0 and failed to false. The longer constructors then overwrite
 * the values they take.
 */
package gaia.matisse.struct;

public class FinalAps {

	private int numIter;
	private StellarParametersSet spectralParameters;

	private double chi2;
	private ArraySpectrum spectrum;
	private int last;
	private boolean failed;

	public FinalAps(StellarParametersSet<ThetaType> spectralParameters, int numIter){
		this.spectralParameters = spectralParameters;
		this.numIter = numIter;
		this.chi2 = Double.NaN;
		this.last = 0;
		failed = false;
	}

	public FinalAps(StellarParametersSet spectralParameters, int numIter, double chi2) {
		this(spectralParameters, numIter);
		this.chi2 = chi2;
		this.last = 0;
	}
	
	public FinalAps(StellarParametersSet spectralParameters, int numIter, double chi2, ArraySpectrum spectrum) {
		this(spectralParameters, numIter);
		this.chi2 = chi2;
		this.spectrum = spectrum;
		this.last = 0;
	}

	public FinalAps(StellarParametersSet spectralParameters, int numIter, double chi2, ArraySpectrum spectrum, boolean failed) {
		this(spectralParameters, numIter);
		this.chi2 = chi2;
		this.spectrum = spectrum;
		this.last = 0;
		this.failed = failed;
	}

	/**
	 * returns a copy of this FinalAps
	 */
	public FinalAps copy(){
		// Parameters and spectrum are copied through their own copy methods. last and failed are
		// not passed on, so the copy has last 0 and failed false, and a subclass instance yields a
		// plain FinalAps.
		FinalAps aps = new FinalAps(spectralParameters.copy(), numIter, chi2);
		if(spectrum!=null) aps.setSpectrum(spectrum.copy());
		return aps;
	}

	public void setFailed(boolean b) {
		failed = b;
	}

	public StellarParametersSet getSpectralParameters() {
		return spectralParameters;
	}

	public boolean isFailed() {
		return failed;
	}

	/**
	 * Returns the int last marker, not a boolean.
	 */
	public int isLast() {
		return last;
	}

	public void setLast(int last) {
		this.last = last;
	}

	public int getNumIter() {
		return numIter;
	}

	public double getChi2() {
		return chi2;
	}

	public void setChi2(double chi2) {
		this.chi2 = chi2;
	}

	public ArraySpectrum getSpectrum() {
		return spectrum;
	}

	public void setSpectrum(ArraySpectrum spectrum) {
		this.spectrum = spectrum;
	}

	public String toString(){
		String msg = "iteration number : ";
		msg = msg.concat(String.valueOf(numIter)).concat("\n");
		msg = msg.concat("chi2 : ").concat(Double.toString(chi2)).concat("\n");
		msg = msg.concat(spectralParameters.toString());
		return msg;
	}
}
