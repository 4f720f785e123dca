/*
 * Holder with final fields for a signal-to-noise value and the std, measure and estimation arrays.
 * The arrays are stored and returned as given, so a change made through a getter reaches every
 * holder of the same array.
 */
package gaia.matisse.struct;

public class Measure {

    private final double snr;
    private final double[] std;
    private final double[][] measure;
    private final double[][] estimation;

    public Measure(double snr, double[] std, double[][] measure, double[][] estimation) {
        this.snr = snr;
        this.std = std;
        this.measure = measure;
        this.estimation = estimation;
    }

    public double getSnr() {
        return snr;
    }

    public double[] getStd() {
        return std;
    }

    public double[][] getEstimation() {
        return estimation;
    }

    public double[][] getMeasure() {
        return measure;
    }
    
}
