package gaia.matisse.util.wavelet.function;

/**
 * Base class of the mother wavelets.
 */
public abstract class Wavelet {


	/**
	 * Set by subclass constructors. CWT multiplies dXmin/dXmax by the scale to size its sampled
	 * filter.
	 */
	protected double dXmin;
	protected double dXmax;
	protected double fXmin;
	protected double fXmax;

	public Wavelet(){
	}
	/**
	 * Get [dXmin:dXmax], the wavelet support.
	 * @return dXmin
	 */
	public double getDXmin(){
		return dXmin;
	}

	public double getDXmax(){
		return dXmax;
	}
	/**
	 * Get [fXmin:fXmax], the truncated wavelet domain.
	 * @return fXmin
	 */
	public double getFXmin(){
		return fXmin;
	}

	public double getFXmax(){
		return fXmax;
	}
	/**
	 * Return the wavelet admissibility factor.
	 * @return c_Psi the admissibility factor definieded for each mother wavelet
	 */
	public double getCPsi(){
		return computeAdmissibilityFactor();
	}

	/**
	 * Compute the wavelet admissibility factor.
	 * It is computed on the interval ]0:fXmax].
	 * @return c_Psi the admissibility factor
	 */
	private double computeAdmissibilityFactor(){
		// A 100-step rectangle sum over ]0:fXmax] that skips k=0. Floating accumulation of step
		// may stop one term short of fXmax.
		double step=fXmax/100.;
		double cPsi=0;
		for (double scale=step;scale<=fXmax;scale+=step){
			cPsi+=Math.abs(fourierFilter(scale))/scale;
		}
		cPsi *= step;
		return cPsi;
	}

	public abstract double directFilter(double b, double a);

	public abstract double fourierFilter(double k);
}
