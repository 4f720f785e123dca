/*
 * Pairs a fit array with its parameter array. Both arrays are stored as passed and returned as
 * they are, so callers share them.
 */
package gaia.matisse.struct;

/**
 * <code>GaussianProcessModel</code> implements a class for Gaussian process modelisation
 * 
 *
 */
public class GaussianProcessModel {
	
	private final double[] fit, parameters;
	

	public GaussianProcessModel(double[] fit, double[] parameters) {
		this.fit = fit;
		this.parameters = parameters;
	}

	public double[] getFit() {
		return fit;
	}

	public double[] getParameters() {
		return parameters;
	}

	

}
