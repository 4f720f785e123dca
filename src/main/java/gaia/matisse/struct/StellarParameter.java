/*
 * Immutable record of one fitted stellar parameter: its value theta, its error, a bad-value flag
 * and optional upper, lower, mean and median figures. Each constructor sets any figure it does not
 * take to NaN. Only the constructor with a boolean can mark a value bad. Equality compares theta
 * and thetaError within a 0.1% tolerance, and hashCode is constant so that tolerant matches still
 * hash alike.
 */
package gaia.matisse.struct;

/**
 * Contains data and methods corresponding to the spectral determination of a stellar parameter.
 *
 */
public class StellarParameter{

    protected final double theta;
    protected final double thetaError;
    protected final boolean badValue;
    protected final double upper;
    protected final double lower;
    protected final double mean;
    protected final double median;

    public StellarParameter(double theta, double thetaError) {
        this.theta = theta;
        this.thetaError = thetaError;
        this.badValue = false;
        this.upper = Double.NaN;
        this.lower = Double.NaN;
        this.mean = Double.NaN;
        this.median = Double.NaN;

    }

    public StellarParameter(double theta, double thetaError, boolean badValue) {
        this.theta = theta;
        this.thetaError = thetaError;
        this.badValue = badValue;
        this.upper = Double.NaN;
        this.lower = Double.NaN;
        this.mean = Double.NaN;
        this.median = Double.NaN;

    }

    public StellarParameter(double theta, double thetaError, double upper, double lower, double mean) {
        this.theta = theta;
        this.thetaError = thetaError;
        this.badValue = false;
        this.upper = upper;
        this.lower = lower;
        this.mean = mean;
        this.median = Double.NaN;
    }

    public StellarParameter(double theta, double thetaError, double upper, double lower, double mean, double median) {
        this.theta = theta;
        this.thetaError = thetaError;
        this.badValue = false;
        this.upper = upper;
        this.lower = lower;
        this.mean = mean;
        this.median = median;
    }

    /**
     * The copy keeps the bounds, mean, median and badValue. A bad value has no bounds, mean or
     * median, as its constructor sets them to NaN.
     */
    public StellarParameter copy() {
        if (badValue) {
            return new StellarParameter(theta, thetaError, true);
        }
        return new StellarParameter(theta, thetaError, upper, lower, mean, median);
    }

    public boolean isBadValue() {
        return badValue;
    }

    public double getTheta() {
        return theta;
    }

    public double getThetaError() {
        return thetaError;
    }

    /**
     * @return the upper
     */
    public double getUpper() {
        return upper;
    }

    /**
     * @return the lower
     */
    public double getLower() {
        return lower;
    }

    public double getMean() {
        return mean;
    }

    public double getMedian() {
        return median;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Prints only the value and error, for example 5000.0+/-50.0; bounds, mean and median are
        // left out.
        buf.append(getTheta()).append("+/-").append(getThetaError());
        return buf.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StellarParameter other = (StellarParameter) obj;
        // When the other theta is nonzero, the test is relative. For example, 5000 against 5004
        // gives 1-0.9992=0.0008 and passes, while 5000 against 5006 gives 0.0012 and fails.
        if (other.theta != 0.) {
            if (Math.abs(1.0-this.theta/other.theta) > 0.001) {
                return false;
            }
        } else if (Math.abs(this.theta) > 0.001) {
            return false;
        }
        if (other.thetaError != 0.) {
            // The error ratio is taken in absolute value, so errors of opposite sign, such as 50
            // and -50, count as equal.
            if (Math.abs(1.0 - Math.abs(this.thetaError/other.thetaError)) > 0.001) {
                return false;
            }
        } else if (Math.abs(this.thetaError) > 0.001) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is constant so that objects equal under the tolerant equals always share a
        // hash; every instance lands in the same bucket.
        return 42;
    }

}
