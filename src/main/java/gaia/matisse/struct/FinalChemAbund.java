/*
 * Extends FinalAps for an abundance result, always with iteration count 0. It adds a limit value,
 * two final boolean flags and a second-norm chi2 that stays NaN unless the six-argument
 * constructor supplies it. The inherited copy() builds a plain FinalAps, so these extra fields are
 * lost on copying.
 */
package gaia.matisse.struct;

public class FinalChemAbund extends FinalAps {

	private final double limitVal;
	private final boolean isMinDistVal, isGridBorder;
	private double chi2SecondNorm; 
	
	public FinalChemAbund(StellarParametersSet<ThetaType> spectralParameters, double limitVal, boolean isMinDistVal, boolean isGridBorder) {
		super(spectralParameters, 0);
		this.isGridBorder = isGridBorder;
		this.isMinDistVal = isMinDistVal;
		this.limitVal = limitVal;
		chi2SecondNorm = Double.NaN;
	}
	
	public FinalChemAbund(StellarParametersSet<ThetaType> spectralParameters, double limitVal, boolean isMinDistVal, boolean isGridBorder, double chi2) {
		super(spectralParameters, 0, chi2);
		this.isGridBorder = isGridBorder;
		this.isMinDistVal = isMinDistVal;
		this.limitVal = limitVal;
		chi2SecondNorm = Double.NaN;
	}
	
	public FinalChemAbund(StellarParametersSet<ThetaType> spectralParameters, double limitVal, boolean isMinDistVal, boolean isGridBorder, double chi2, double chi2SecondNorm) {
		// Chains through the chi2 constructor, then sets the second-norm value that constructor
		// left as NaN.
		this(spectralParameters, limitVal, isMinDistVal, isGridBorder, chi2);
		this.chi2SecondNorm = chi2SecondNorm;
	}
	
	public double getChi2SecondNorm() {
		return chi2SecondNorm;
	}

	public double getLimitVal() {
		return limitVal;
	}

	public boolean isMinDistVal() {
		return isMinDistVal;
	}

	public boolean isGridBorder() {
		return isGridBorder;
	}
	
	
}
