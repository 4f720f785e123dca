/*
 * Holds one abundance result: on top of StellarParameter's value, error and interval, it adds
 * fit-quality numbers (chi2 and a second-norm chi2), upper-limit values, values named q50, q70 and
 * q90, a mean of differences, three boolean flags and a grid-limit error flag string. Every field
 * declared here is final and set once by a constructor. The long constructor also fills the
 * interval, mean and median. The short one leaves those to StellarParameter's two-argument
 * constructor. The getters only read, copy() rebuilds an object with the same values through the
 * long constructor, and equality is left to the superclass.
 */
package gaia.matisse.struct;

public class AbundanceParameter extends StellarParameter{

	private final double chi2;
	private final double chi2SecondNorm;
	private final double upperLimit;
	private final boolean gridBorder, minDistVal, badDetermination;
	private final double supThetaError, sigUpperLimit, madUpperLimit, q50, q70, q90, meanDifferences;
	private final String errorFlagForGridLimit;
  
	/**
	 * Constructs an AbundanceParameter with the given theta and thetaError.
	 * 
	 * @param theta the theta value to set
	 * @param thetaError the theta Error value to set
	 * @param lower the lower value of confidence interval to set
	 * @param upper the upper value of confidence interval to set
	 */
	public AbundanceParameter(double theta, double thetaError, double lower,
			double upper, double mean, double median, double supThetaError, 
			double chi2, double chi2SecondNorm, double upperLimit,
			double sigUpperLimit, double madUpperLimit, boolean badDetermination,
			boolean gridBorder, boolean minDistVal, double q50, double q70, double q90,
			double meanDifferences, String errorFlagForGridLimit) {
		// The superclass receives upper before lower. copy() passes lower and upper in this
		// constructor's own order, so a copy goes through the same mapping as the object it came
		// from.
		super(theta, thetaError, upper, lower, mean, median);
		this.chi2 = chi2;
		this.chi2SecondNorm = chi2SecondNorm;
		this.upperLimit = upperLimit;
		this.gridBorder = gridBorder;
		this.minDistVal = minDistVal;
		this.badDetermination = badDetermination;
		this.supThetaError = supThetaError;
		this.sigUpperLimit = sigUpperLimit;
		this.madUpperLimit = madUpperLimit;
		this.q50 = q50;
		this.q70 = q70;
		this.q90 = q90;
		this.meanDifferences  = meanDifferences;
		this.errorFlagForGridLimit = errorFlagForGridLimit;
	}
	
	/**
	 * Constructs an AbundanceParameter with the given theta and thetaError.
	 * 
	 * @param theta the theta value to set
	 * @param thetaError the theta Error value to set
	 */
	public AbundanceParameter(double theta, double thetaError, double supThetaError, 
			double chi2, double chi2SecondNorm, double upperLimit, double sigUpperLimit,
			double madUpperLimit, boolean badDetermination, boolean gridBorder, boolean minDistVal,
			double q50, double q70, double q90, double meanDifferences, String errorFlagForGridLimit) {
		// Only theta and thetaError reach the superclass here. Lower, upper, mean and median take
		// whatever StellarParameter's two-argument constructor gives them, and copy() later passes
		// those values into the longer constructor.
		super(theta, thetaError);
		this.chi2 = chi2;
		this.chi2SecondNorm = chi2SecondNorm;
		this.upperLimit = upperLimit;
		this.gridBorder = gridBorder;
		this.minDistVal = minDistVal;
		this.badDetermination = badDetermination;
		this.supThetaError = supThetaError;
		this.sigUpperLimit = sigUpperLimit;
		this.madUpperLimit = madUpperLimit;
		this.q50 = q50;
		this.q70 = q70;
		this.q90 = q90;
		this.meanDifferences = meanDifferences;
		this.errorFlagForGridLimit = errorFlagForGridLimit;
	}
	
	/**
	 * Every field, inherited ones included, is fed back through the full constructor, so the copy
	 * is a new object with the same numbers. The flag String reference is shared, and Java Strings
	 * cannot be changed.
	 */
	public AbundanceParameter copy() {
		return new AbundanceParameter(theta, thetaError, lower, upper, mean, median,
				supThetaError, chi2, chi2SecondNorm, upperLimit, sigUpperLimit, madUpperLimit,
				badDetermination, gridBorder, minDistVal, q50, q70, q90, meanDifferences, errorFlagForGridLimit);
	}
	
	public double getMeanDifferences() {
		return meanDifferences;
	}

	public String getErrorFlagForGridLimit() {
		return errorFlagForGridLimit;
	}

	public double getQ50() {
		return q50;
	}




	public double getQ70() {
		return q70;
	}




	public double getQ90() {
		return q90;
	}




	public boolean isBadDetermination() {
		return badDetermination;
	}

	public boolean isMinDistVal() {
	return minDistVal;
}

	public boolean isGridBorder() {
	return gridBorder;
}

	public double getSupThetaError() {
		return supThetaError;
	}




	public double getSigUpperLimit() {
		return sigUpperLimit;
	}




	public double getMadUpperLimit() {
		return madUpperLimit;
	}


	public double getChi2() {
		return chi2;
	}




	public double getChi2SecondNorm() {
		return chi2SecondNorm;
	}




	public double getUpperLimit() {
		return upperLimit;
	}




	/**
	 * Delegates wholly to StellarParameter.equals. None of the chi2, limit, q, flag or difference
	 * fields declared in this class are compared here.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	

}
