/*
 * Stand-in for Herschel's herschel.ia.numeric.Double1d, which no registry serves: a plain holder
 * of a double array, with only what gaia.matisse calls.
 */
package herschel.ia.numeric;

public class Double1d {
	private final double[] values;

	public Double1d(double[] values) {
		this.values = values;
	}

	public double[] toArray() {
		return values;
	}
}
