package gaia.matisse.algo.degas;

/**
 * Compute the mean parameters associated to a spectrum: either the parameters
 * of the quadrant at minimum distance from the input spectrum, or a mean of the
 * leaf parameters weighted by a kernel of the distance
 *
 */
public class GKMinimumDistance extends Degas {

    protected double meanParameters[];
    protected double parameters[][];

    protected double kernExp = 1.0;

    protected int kernFunc = 1;

    private boolean isPondered = false;

    public void setPondered(boolean isPondered) {
        this.isPondered = isPondered;
    }

    /**
     * Choice of the kernel function
     * @param kernFunc : 1 => power function, otherwise exponential
     */
    public void setKernFunc(int kernFunc) {
        this.kernFunc = kernFunc;
    }

    public void setParameters(double[][] parameters) {
        this.parameters = parameters;
    }

    /**
     * kernel exponent
     */
    public void setKernExp(double kernExp) {
        this.kernExp = kernExp;
    }

    public double[] getMeanParameters() {
        return meanParameters;
    }

    @Override
    public void compute(double spectra[]) {

        super.compute(spectra);

        meanParameters = new double[parameters.length];
        if (isPondered) {
            // compute W
            double sw = 0.0;

            // Widening the cutoff by 10% keeps the farthest active leaf above zero: with kernExp =
            // 1 it gets 1 - 1/1.1, about 0.09.
            param = param * 1.1;

            // kt and lt come from super.compute and span the leaf level. The kernel value replaces
            // each active leaf's tree weight rather than scaling it.
            for (int jt = kt; jt < kt + lt; jt++) {
                if (w[jt] != 0.0) {
                    // apply kernel
                    if (kernFunc == 1) {
                        w[jt] = kern1(d[jt], param);
                    } else {
                        w[jt] = kern2(d[jt], param);
                    }
                    for (int p = 0; p < meanParameters.length; p++) {
                        meanParameters[p] += w[jt] * parameters[p][jt];
                    }
                    sw += w[jt];
                }
            }

            // If no leaf carries weight, the means stay at 0.
            if (sw != 0.0) {
                for (int p = 0; p < meanParameters.length; p++) {
                    meanParameters[p] = meanParameters[p] / sw;
                }
            }

        } else {
            // we compute the mean parameters associated to the best tree quadrant
            for (int i = 0; i < meanParameters.length; i++) {
                // jtMin is the nearest active leaf found by super.compute.
                meanParameters[i] = parameters[i][jtMin];
            }
        }

    }

    /**
     * power kernel function -> Kern(d) = (1-d/Dmax)^kernExp for d < Dmax,
     * Kern(d) = 0 else
     */
    private double kern1(double x, double p) {
        double kern = 0.0;

        // A zero cutoff means every active leaf matches exactly, so each gets weight 1 instead of
        // a division by zero.
        if (p == 0.0) {
            kern = 1.0;
        } else if (x < p) {
            kern = Math.pow(1 - x / p, kernExp);
        }

        return kern;
    }

    /**
     * Exponential kernel function -> Kern(d) = exp(-kernExp * d/Dmax) for d < Dmax,
     * Kern(d) = 0 else
     */
    private double kern2(double x, double p) {
        double kern = 0.0;

        // A zero cutoff gives weight 1 here too, for the same reason.
        if (p == 0.0) {
            kern = 1.0;
        } else if (x < p) {
            kern = Math.exp(-kernExp * x / p);
        }

        return kern;
    }

}
