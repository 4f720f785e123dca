/*
 * Immutable triple of two regression values and a mean. BFunctions keeps one per B-function array
 * and reorders them together.
 */
package gaia.matisse.struct;

public class Coefficients {

	private final double regr1, regr2, mean;
	
	public Coefficients(double regr1, double regr2, double mean) {
		this.regr1 = regr1;
		this.regr2 = regr2;
		this.mean = mean;
	}

	public double getRegr1() {
		return regr1;
	}

	public double getRegr2() {
		return regr2;
	}

	public double getMean() {
		return mean;
	}
	
	
}
