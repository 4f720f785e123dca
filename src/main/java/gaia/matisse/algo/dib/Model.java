package gaia.matisse.algo.dib;

import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Gaussian plus constant: p0·exp(-(x − p1)²/(2·p2²)) + p3. Expects four parameters.
 */
public class Model implements MultivariateJacobianFunction {

    private final double[] x;

    public Model(final double[] x) {
        this.x = x;
    }

    @Override
    public Pair<RealVector, RealMatrix> value(RealVector rv) {
        final double[] doubles = rv.toArray();
        double[] fun = new double[x.length];
        // Built parameter by point, then transposed into the point-by-parameter Jacobian that
        // least-squares fitting expects.
        double[][] jac = new double[doubles.length][fun.length];
        for(int i=0; i<x.length; i++) {
            double d = x[i];
            double mu = Math.exp(-(d-doubles[1]) * (d-doubles[1]) / (2 * doubles[2] * doubles[2]));
            fun[i] = doubles[0] * mu + doubles[3];
            // derivative of amplitude
            jac[0][i] = mu;
            // derivative of x0
            jac[1][i] = doubles[0] * (d-doubles[1]) * mu / (doubles[2] * doubles[2]);
            // derivative of sigma
            jac[2][i] = doubles[0] * (d-doubles[1]) * (d-doubles[1]) * mu / Math.pow(doubles[2], 3);
            jac[3][i] = 1;
        }
        return new Pair<>(new ArrayRealVector(fun), new Array2DRowRealMatrix(jac).transpose());
    }
}
