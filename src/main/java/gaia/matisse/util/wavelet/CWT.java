package gaia.matisse.util.wavelet;

import gaia.matisse.util.wavelet.function.MexicanHat;
import gaia.matisse.util.wavelet.function.Wavelet;

import java.util.Arrays;
import java.util.Vector;

/**
 * Continuous Wavelet Transform (CWT) basic class.
 *   - store CWT coefficients that methods of objects from the class can append
 *   - manage Wavelet object that must be used in the transform
 *   - setting various arguments to do the transform.
 */
public class CWT{
	private double aMin;
	private int nVoi;
	private int nOct;
	/**
	 * One detail per scale, at flat index (oct-1)*nVoi + voice. For example, nVoi=5, oct=2,
	 * voice=3 gives 8.
	 */
	private Vector<Vector<Double>> D;
	/** Mother wavelet used.*/
	private Wavelet wavelet = new MexicanHat();
	/**The signal to be transform.*/
	private double[] signal;
	/**The computed noise variance.*/
	private double noise;
	/**Default constructor*/
	public CWT(){
		// Defaults give 1 octave of 5 voices, so 5 scales starting at scale 1.
		D= new Vector<Vector<Double>>();
		aMin= 1;
		nVoi=5;
		nOct=1;
		signal = null;
	}
	/**
	 * 
	 * @param wavelet
	 * @throws NullPointerException
	 */
	public void setWavelet(Wavelet wavelet) throws NullPointerException{
		if (wavelet == null){
			throw new NullPointerException("wavelet is not defined");
		}
		this.wavelet=wavelet;
	}
	/**
	 * Setting the minimum scale in term of sampling step.
	 * @param[in] aMin the minimum scale to be used in wavelets. Should be positive.
	 * @throws IllegalArgumentException
	 *
	 */
	public void setAMin(double aMin)throws IllegalArgumentException{
		if (aMin <= 0){
			throw new IllegalArgumentException("scale min should be positive");
		}
		this.aMin=aMin;
	}

	public void setNvoice(int nVoi)throws IllegalArgumentException{
		if (nVoi <= 0){
			throw new IllegalArgumentException("voice number should be a positive integer");
		}
		//Storing the new value
		this.nVoi=nVoi;
	}
	/**
	 * Adding a new detail vector (store for an oscillation/octave/scale)
	 * @param[in] oct the octave number belonging to [1,Noct]
	 * @param[in] voice the voice number belonging to [0,Nvoi-1]
	 * @param[in] detail the detail (vector) to store
	 * @throws IllegalArgumentException
	 */
	public void setD(int oct, int voice, Vector<Double> detail)throws IllegalArgumentException{
		if ((oct<1)||(voice<0)||(detail==null))
			throw new IllegalArgumentException("unable to store wavelet.");
		// Vector.setElementAt only replaces: the index must already exist, and only perform adds
		// elements.
		D.setElementAt(detail, (oct-1)*nVoi + voice);
	}
	/**
	 * Setting the number of octave
	 * @param[in] oct the number of octave
	 * @throws IllegalArgumentException
	 * 
	 */
	public void setNoct(int oct) throws IllegalArgumentException{
		if (oct<1)
			throw new IllegalArgumentException("octave value should be upper than 1");

		nOct=oct;
	}
	/**
	 * Return the stored voice number
	 * @return  the stored voice number
	 */
	public int getNvoice(){
		return nVoi;
	}
	/**
	 * Return the stored octave number
	 * @return  the stored octave number
	 */
	public int getNoct(){
		return nOct;
	}
	/**
	 * Return the minimum scale
	 * @return  the minimum scale
	 */
	public double getAMin(){
		return aMin;
	}
	/**
	 * Return the used mother wavelet
	 * @return  the used mother wavelet
	 */
	public Wavelet getWavelet(){
		return wavelet;
	}
	/**
	 * Return the noise variance
	 * @return  the noise variance
	 */
	public double getVarNoise(){
		return noise;
	}
	/**
	 * Set the signal to be transform
	 * @throws NullPointerException
	 */
	public void setSignal(double[] signal) throws NullPointerException{
		if (signal==null){
			throw new NullPointerException("signal is not defined");
		}
		this.signal=signal;
	}
	/**
	 * Return the signal to be transform
	 * @return the signal (user data)
	 */
	public double[] getSignal(){
		return signal;
	}
	/**
	 * Mathematical operation of convolution of the signal with a filter,
	 * the signal being mirrored at its boundaries
	 * @param[in] v the filter
	 * @param[in] begin lower boundary of v
	 * @param[in] end upper boundary of v  
	 * @return the result of the convolution
	 */
	private double[] convolutionWith(double[] v, int begin, int end){
		int size=signal.length;
		double[] u = new double[size];
		//Boundary management 
		for (int i=0;i<size;i++){
			//right boundary
			if((size-1-i+begin)<0){
				// Filter index count multiplies signal[i-(count+begin)]. Past the last sample the
				// signal is reflected without repeating it: index size-1+m reads size-1-m.
				int count=-begin;
				// case v around i
				for (int j=i;j>=(i-end);j--){
					u[i]+=v[count++]*signal[j];
				}
				int count2=0;
				// case v after the signal end (mirrored)
				for (int k = (2*size-2-i+begin);k<=size-2;k++){
					u[i]+=v[count2++]*signal[k];
				}
				// case v between i and the signal end
				for (int l=size-1;l>=(i+1);l--){
					u[i]+=v[count2++]*signal[l];
				}
			}
			// left boundary
			else if((i-end)<0){
				int count=-begin;
				//case partial overlapping (end) of v with the signal begining 
				for (int m=i;m>=0;m--){
					u[i]+=v[count++]*signal[m];
				}
				// Left mirror: index -n reads signal[n].
				for (int n=1;n<=(end-i);n++){
					u[i]+=v[count++]*signal[n];
				}
				//part of v after i
				int count2=0;
				for (int o =(i-begin);o>=(i+1);o--){
					u[i]+=v[count2++]*signal[o];
				}
			}
			// no boundary problem
			else{
				int count=-begin;
				for (int p=i;p>=(i-end);p--){
					u[i]+=v[count++]*signal[p];
				}
				//part of v after i
				int count2=0;
				for (int q =(i-begin);q>=(i+1);q--){
					u[i]+=v[count2++]*signal[q];
				}
			}
		}
		return u;
	}
	
	/**
	 * Return the transform result associated to a specific voice and octave
	 * @param[in] oct the octave number belonging to [1,Noct]
	 * @param[in] voice the voice number belonging to [0,Nvoi-1]
	 * @return CWT coefficients in detail
	 */
	public Vector<Double> getD(int oct, int voice){
		// Same flat index as setD. Only valid after perform has filled D.
		return D.elementAt((oct-1)*nVoi + voice);
	}
	/**
	 * Run a discrete CWT with a continuous wavelet function (needing resampling).
	 * The number of scales (ie. the number of [Octave, Voice]) can be determined from the member variables.
	 * CWT coefficient will be stored in D.
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	public void perform() throws IllegalArgumentException,NullPointerException{
		if (signal == null){
			throw new NullPointerException("no signal setting");
		}
		// A new run replaces the details of the previous one.
		D.clear();
		double a=aMin; //Initialize the minimum scale
		// nVoi steps double the scale. For aMin=1 and nVoi=5: 1, 1.149, 1.320, ... and reaching 2
		// after 5 steps.
		double factor=Math.pow(2, (double)1/nVoi); //compute the multiplicative factor between two consecutive scales
		int size=signal.length;
		//handle case where scale INCREASES
		//compute discrete CWT
		for (int i=0;i<nOct*nVoi;i++){ //nOct*nVoi = number of differents scales used
			// Casts truncate. For MexicanHat at a=1, sizeD=5, sizeG=5 and sizeTot=11.
			int sizeD=(int)(a*wavelet.getDXmax()); //in order to cover the wavelet support a_min*DXmax > 0
			int sizeG=(int)(-a*wavelet.getDXmin()); //in order to cover the wavelet support a_min*DXmin < 0
			int sizeTot=sizeD+sizeG+1; 
			
			// check if we do not try to resample beyond signal size
			if(sizeTot > size){
				throw new IllegalArgumentException("too high octave. The maximum scale " +
						"should be lower than " + a );
			}
			double[] filter=new double[sizeTot]; //construction of the sampled/resampled mother wavelet
			for(int j=0;j<sizeTot;j++){
				// Stored reversed, so filter[k] = psi(sizeD-k). The result is u[i] = sum over d of
				// psi(d)*signal[i+d], a correlation that equals convolution for a symmetric
				// wavelet.
				filter[sizeTot-j-1]=wavelet.directFilter((j-sizeG), a);
			}
			//convolution
			double[] conv=convolutionWith(filter, -sizeD, sizeG);

			for (int j=0;j<conv.length;j++){ //normalization Do /a
				// Each scale's coefficients are divided by its scale a.
				conv[j]/=a;
			}
			Vector<Double> result; //Building the vector D
			result=new Vector<Double>();
			for (int k = 0; k < conv.length; k++){
				result.addElement(conv[k]);
			}
			// Appended in scale order. Octave o, voice v is the ((o-1)*nVoi+v)-th scale.
			D.addElement(result);
			//update scale factor
			a*=factor;
		}
		// Computed from the smallest scale only.
		noise=noiseEstimation();
	}
		/**
		 * Compute the noise estimation from the coefficients of the first scale.
		 * @return the noise variance
		 */
		private double noiseEstimation()
		{
			// we compute the noise variance on first octave
			Vector<Double> w_copy = getD(1,0);
					
			double[] w_coef = new double[w_copy.size()];
			int i = 0;
			for(Double val : w_copy){
				w_coef[i++] = Math.abs(val);
			}
			Arrays.sort(w_coef); // Sort in increasing order
			// Median of absolute coefficients. For an even count this takes the upper middle
			// value.
			double median = w_coef[w_coef.length / 2]; // Get the median
			return Math.pow(median/0.7779,2);
		}

}
