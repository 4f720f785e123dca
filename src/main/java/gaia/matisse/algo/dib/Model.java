/*
 * Evaluates a Gaussian plus a constant offset at fixed abscissae, together with its Jacobian, in
 * the form the Commons Math least-squares fitters call. Parameters are amplitude, center, width
 * and offset.
 */
package gaia.matisse.algo.dib;

import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

public class Model implements MultivariateJacobianFunction {

    private final double[] x;

    public Model(final double[] x) {
        this.x = x;
    }

    @Override
    public Pair<RealVector, RealMatrix> value(RealVector rv) {
        final double[] params = rv.toArray();
        double[] fun = new double[x.length];
        // Filled with one row per parameter, then transposed on return to points × parameters, the
        // layout the fitter reads.
        double[][] jac = new double[params.length][fun.length];
        for(int i=0; i<x.length; i++) {
            double d = x[i];
            double mu = Math.exp(-(d-params[1]) * (d-params[1]) / (2 * params[2] * params[2]));
            fun[i] = params[0] * mu + params[3];
            // derivative of amplitude
            jac[0][i] = mu;
            // derivative of x0
            jac[1][i] = params[0] * (d-params[1]) * mu / (params[2] * params[2]);
            // derivative of sigma
            jac[2][i] = params[0] * (d-params[1]) * (d-params[1]) * mu / Math.pow(params[2], 3);
            // The offset adds directly, so its derivative is 1 at every point.
            jac[3][i] = 1;
        }
        return new Pair<>(new ArrayRealVector(fun), new Array2DRowRealMatrix(jac).transpose());
    }
}
