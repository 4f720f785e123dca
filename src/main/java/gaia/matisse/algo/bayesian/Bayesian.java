/*
 * Estimates stellar parameters as a kernel-weighted average over the columns of a Measure. Each
 * column's weight is the product, over all theta types, of a Gaussian kernel between the input
 * parameter and that column's estimation, using the type's std as width. The result for each type
 * is the weighted mean of the measured values. With no measure, the returned set is empty.
 */
package gaia.matisse.algo.bayesian;

import gaia.matisse.struct.Measure;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;

public class Bayesian {

    private Measure measure;

    public Bayesian(Measure measure) {
        this.measure = measure;
    }

    public StellarParametersSet compute(StellarParametersSet<ThetaType> set) {
        StellarParametersSet result = new StellarParametersSet(ThetaType.class);
        double[] inputParam = set.getParametersArray();
        double[] param = new double[ThetaType.values().length];

        double denom = 0.;
        if (measure != null) {

            double[] sigma = measure.getStd();

            double nElems = measure.getMeasure()[0].length;
            for (int i = 0; i < nElems; i++) {
                double num = 1.;
                for (ThetaType type : ThetaType.values()) {
                    int index = type.ordinal();

                    double thetaBar_ij = inputParam[index];
                    double thetaBar_nj = measure.getEstimation()[index][i];
                    double k = parzen(thetaBar_nj, thetaBar_ij, sigma[index]);

                    num *= k;

                }
                // Columns whose weight is NaN are left out of both sums; if every weight is zero
                // or NaN, the division below gives NaN.
                if (!Double.isNaN(num)) {
                    denom += num;
                }
                for (ThetaType type : ThetaType.values()) {
                    int index = type.ordinal();
                    if (!Double.isNaN(num)) {
                        param[index] += measure.getMeasure()[index][i] * num;
                    }
                }

            }

            for (ThetaType type : ThetaType.values()) {
                int index = type.ordinal();
                result.put(type, new StellarParameter(param[index] / denom, 0.));
            }
        }

        return result;
    }

    // Gaussian kernel weight between x and y for the given width
    private double parzen(double x, double y, double sigma) {
        // This works out to 2(x − y)²/sigma²; for example, x − y = 1 and sigma = 2 give 0.5 / 1 =
        // 0.5 and a weight of exp(−0.5).
        double arg = 0.5 * ((x - y) * (x - y));
        double factor = 0.5;
        arg /= (factor * sigma * factor * (sigma));

        return Math.exp(-arg);
    }

}
