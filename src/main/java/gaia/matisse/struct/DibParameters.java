/*
 * Holds a Dib fit result. The model parameter array, equivalent width, sse, ra, rb and Gaussian
 * count are fixed at construction, while the confidence bounds are set afterwards and read 0.0
 * until then.
 */
package gaia.matisse.struct;

import java.util.Locale;

public class DibParameters {
	
	private final double[] modelParameters;
	private final double equivalentWidth, sse, ra, rb;
	private final int numberOfGaussians;
	private double upperConf, lowerConf;

	public DibParameters(double[] modelParameters, double equivalentWidth,
			double sse, double ra, double rb, int numberOfGaussians) {
		super();
		this.modelParameters = modelParameters;
		this.equivalentWidth = equivalentWidth;
		this.sse = sse;
		this.ra = ra;
		this.rb = rb;
		this.numberOfGaussians = numberOfGaussians;
	}

	public void setUpperConf(double upperConf) {
		this.upperConf = upperConf;
	}

	public void setLowerConf(double lowerConf) {
		this.lowerConf = lowerConf;
	}

	public double getUpperConf() {
		return upperConf;
	}

	public double getLowerConf() {
		return lowerConf;
	}

	public double[] getModelParameters() {
		return modelParameters;
	}
	
	public double getEquivalentWidth(){
		return equivalentWidth;
	}
	
	public double getSse(){
		return sse;
	}

	public int getNumberOfGaussians() {
		return numberOfGaussians;
	}	

	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DibParameters other = (DibParameters) obj;
		// Only equivalent width and sse are compared, each within 1e-4. For example, widths
		// 0.12345 and 0.12349 differ by 4e-5 and count as equal.
		if(Math.abs((other.getEquivalentWidth()-equivalentWidth)) > 1e-4){
			return false;
		}
		if(Math.abs((other.getSse()-sse)) > 1e-4){
			return false;
		}
		return true;
	}

	public String toString() {
		// Locale.US forces a dot as the decimal separator. modelParameters must hold at least four
		// values, or the indexing throws.
		return String.format(Locale.US, "%8.5f %7.3f %7.3f %7.3f %7.3f %8.5f %8.5f %8.5f", 
				modelParameters[0], modelParameters[1], modelParameters[2], modelParameters[3],
				equivalentWidth, sse, ra, rb);
	}
	
	

}
