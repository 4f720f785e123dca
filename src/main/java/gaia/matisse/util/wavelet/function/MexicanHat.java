package gaia.matisse.util.wavelet.function;

/**
 * The MexicanHat mother wavelet. 
 * Real wavelet centered on origin and symmetric.
 * It is proportional to the second derivative of a Gaussian Function.
 */
public class MexicanHat extends Wavelet{
	/**
	 * The corresponding Fourier coefficient for unitary scale 
	 */
	private static final double fac=1; 
	/**
	 * Constructor initialize with the Mexican Hat properties 
	 */
	public MexicanHat (){
		// Support in units of scale. The value at |x|=5 is about 24*e^-12.5, roughly 9e-5.
		dXmin=-5; 
		dXmax=5;
		fXmin=-5.03;
		fXmax= 5.03;
	}
	/**
	 * Override Wavelet::directFilter(.)
	 * Get the Mexican hat (sampled) value from b and a, translation and scale parameter
	 * @param[in] b the translation parameter
	 * @param[in] a the scale parameter
	 * @return the value of Phi(b, a)
	 */
	@Override
	public double directFilter(double b, double a){
		double bOverA=(b/(fac*a));
		// Equals -1 at b=0 and zero where |b| = a.
		return (Math.pow(bOverA, 2)-1)*Math.exp(-0.5*Math.pow(bOverA, 2));
	}
	/**
	 * Override Wavelet::fourierFilter(.)
	 * Get the Mexican Hat Fourier transform
	 * @param[in] k the Fourier variable
	 * @return the value of Phi^(k)
	 */
	@Override
	public double fourierFilter(double k){
		// Zero at k=0, so |psi^(k)|/k stays finite near the origin.
		return -Math.sqrt(2*Math.PI)*Math.pow(k, 2)*Math.exp(-0.5*Math.pow(k,2));
	}
}
