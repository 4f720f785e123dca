package gaia.matisse.util;

import gaia.matisse.exception.MatisseException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.Statistics;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.util.wavelet.CWT;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.moment.Skewness;

/**
 * Mathematical utilities for the MATISSE application
 */
public class MathUtils {

	/**
	 * minimum number of selected pixels looked for when estimating the SNR in snr()
	 */
	private static final int CONTINUUM = 200;

	/**
	 * definition of kind of statistics returned by the MathUtils.computeStats function
	 */
	public enum STATISTICS {R16, R50, R84, ERR, MAX, MIN, MODE, MEAN, SKEWNESS, N_VALID, STDEV}
	/**
	 * The percentiles computed by MathUtils.computeStatsForParameters
	 */
	private static final double[] PERCENTILES = {16., 50., 84.};
	
	
	/**
	 * Returns the quality of the flux: 
	 * <ul>
	 * <li> determines the number of negative values	</li>
	 * <li> determines the number of values above a gaussian + 5 sigma limit</li>
	 * <li> determines the number of values below a gaussian + 5 sigma limit</li>
	 * <li> the mean of 5% strongest elements	</li>
	 * <li> the mean of 5% weakest elements	</li>
	 * </ul>
	 * @param flux
	 * @return the quality of the flux. i.e. [nbNegElems, fluxMoy, fluxMin, fluxMax, nbInfSigElem, nbSupSigElem, 
	 * 		top5Moy, flop5Moy]
	 */
	public static float[] quality(float[] flux){

		// StatUtils works on double[], so the float flux is widened into a local copy; the
		// caller's array is never reordered by the sort below.
		double[] dflux = new double[flux.length];
		for(int i=0;i<dflux.length; i++){
			dflux[i] = flux[i];
		}
		
		int negative = 0;
		int supFiveSig = 0;
		int infFiveSig = 0;
		
		float fluxMax;
		float fluxMin;
		float fluxMean;
		float std;
		
		fluxMin = (float)StatUtils.min(dflux);
		fluxMax = (float)StatUtils.max(dflux);
		fluxMean = (float)StatUtils.mean(dflux);
		// StatUtils.variance is the bias-corrected sample variance, with an n-1 denominator.
		std = (float)(Math.sqrt(StatUtils.variance(dflux)));

		for(int i=0;i<dflux.length; i++){
			if (dflux[i]<0.) 
				negative++;
			if (dflux[i]>fluxMean+5*std)
				supFiveSig++;
			if (dflux[i]<(fluxMean+5*std))
				infFiveSig ++;
		}

		// The counts above must be taken before this sort; only the local copy is sorted.
		Arrays.sort(dflux);
		
		// The count truncates: 100 pixels give n95=5, so top averages sorted indices 95..99 and
		// flop averages 0..4. Below 20 pixels n95 is 0, and top and flop come out NaN.
		int n95 = (int)(dflux.length*0.05);
		//moyenne des 5% des valeurs les plus fortes
		float top = (float)StatUtils.mean(dflux, (dflux.length-n95), n95);
		//moyenne des 5% des valeurs les plus faibles
		float flop = (float)StatUtils.mean(dflux, 0, n95);
		
		// Order of the result: negatives, mean, min, max, count below mean+5σ, count above it, top
		// 5% mean, bottom 5% mean.
		return new float[]{negative, fluxMean, fluxMin, fluxMax, infFiveSig, supFiveSig, top, flop};
	}

	/**
	 * This function computes some statistics for each column of the passed mcmc array.
	 * The statistics are computed with the computeStats() function.
	 * 
	 * @param mcmc 
	 * @return the statistics computed for each column
	 */
	public static Statistics computeStatsForParameters(double[][] mcmc) {
		int nBins=100;
		Statistics statRes = new Statistics();
		// Each row mcmc[i] holds the samples of one parameter, and its statistics are stored under
		// the row index i.
		for (int i=0; i<mcmc.length; i++)
			statRes.put(i, computeStats(mcmc[i], PERCENTILES, nBins));
		return statRes;
	}
	
	/**
	 * This function calculates and returns a HashMap containing some statistics for the passed data:
	 * <ul>
	 * <li>Rp 16, 50, and 84 percentiles;
	 * <li>Error (0.5*(R84-R16))
	 * <li>maximum and minimum values;
	 * <li>mean, and mode computed on a histogram of 'nBins' bins
	 * <li>Skewness;
	 * <li>number of valid values 
	 * <li>standard deviation
	 * </ul>
	 * 
	 * @param input the list of data for which the statistics are computed
	 * @param percentiles the percentiles to be computed
	 * @param nBins the number of bins of the histogram on which the mode is computed
	 * @return an HashMap containing the described data
	 */
	public static HashMap<STATISTICS, Double> computeStats(double[] input, double[] percentiles, int nBins) {
		// The LinkedHashMap keeps the statistics in insertion order when the map is iterated.
		HashMap<STATISTICS, Double> result = new LinkedHashMap<STATISTICS, Double>();
		
		//compute percentiles
		for (int i=0; i<percentiles.length; i++)
			result.put(STATISTICS.values()[i], StatUtils.percentile(input, percentiles[i]));
		
		//compute error
		result.put(STATISTICS.ERR, .5*(result.get(STATISTICS.R84)-result.get(STATISTICS.R16)));
		
		//exclude NaN values
		Vector<Double> nonNan = new Vector<Double>();
		// Only the percentiles use the raw input. If every value is NaN, validValues is empty and
		// max, min, mean, skewness and stdev are NaN.
		for (double val : input)
			if (!Double.isNaN(val)) nonNan.add(val);
		double[] validValues = new double[nonNan.size()]; 
		for (int i=0; i<validValues.length; i++)
			validValues[i] = nonNan.get(i);

		//compute max, min
		result.put(STATISTICS.MAX, StatUtils.max(validValues));
		result.put(STATISTICS.MIN, StatUtils.min(validValues));
		
		//compute mean, mode
		result.put(STATISTICS.MEAN, StatUtils.mean(validValues));
		result.put(STATISTICS.MODE, mode(validValues, nBins));
		
		//compute skewness
		result.put(STATISTICS.SKEWNESS, new Skewness().evaluate(validValues));
		
		//number of valid values
		result.put(STATISTICS.N_VALID, (double)nonNan.size());
		
		//standard deviation
		result.put(STATISTICS.STDEV, Math.sqrt(StatUtils.variance(validValues)));
		
		return result;
	}
	
	/**
	 * Computes the mode of numbers
	 * 
	 * @param numberList the list of numbers among which we want to select the mode
	 * @param nBins the number of bins used to fill the histogram
	 * @return the mode of the input values.
	 */
	private static double mode(double[] numberList, int nBins) {
		
		// Keys are bin indices. The maximum maps to index nBins, one past the last bin: with min
		// 0, max 10 and nBins 100, delta is 0.1 and d=10 gives bin 100.
		HashMap<Integer, Double> freqs = new HashMap<Integer, Double>();
		
		double min = StatUtils.min(numberList);
		double max = StatUtils.max(numberList);
		double delta = (max - min)/nBins;
		
		for (double d: numberList) {
			int bin = (int) ((d - min) / delta);
			Double freq = freqs.get(bin); 
			freqs.put(bin, freq == null ? 1 : freq+1);
		}
		
		double mode = 0, maxFreq = 0;
		// HashMap iteration order is unspecified, so when two bins tie, the strict > keeps
		// whichever one the map yields first.
		for (Map.Entry<Integer, Double> entry : freqs.entrySet()) {
			double freq = entry.getValue();
			if(freq > maxFreq) {
				maxFreq = freq;
				// This returns the bin centre: bin 3, delta 0.1 and min 0 give 0.35.
				mode = (entry.getKey()+.5)*delta + min;
			}
		}
		
		return mode;
	}
	
	/**
	 * Decimates the spectrum from 2400/2401 pix to 800 pix by averaging groups of three pixels,
	 * when the nominal spectra have 800 pix.
	 *
	 * @param in the spectrum to check
	 * @param nom the nominal spectra
	 * @return the decimated spectrum, or the input spectrum if no resampling is needed
	 */
	public static ArraySpectrum checkResampleTo800Pix(ArraySpectrum in, Vector<ArraySpectrum> nom) {
		double[] sampled;
		double[] flux;
		double[] fluxErr; 
		double lambdaMin;
		// nom must not be empty; only its first spectrum decides the target size.
		int nSampNom = nom.get(0).size();
		float nomStep = 0.03f;
		//nominal=800pix and object=2401/2400 pix
		if (nSampNom==800 && (in.size()==2400 || in.size()==2401)){
			sampled = new double[nSampNom];
			flux = in.getFlux();
			fluxErr = in.getFluxError();
			// The start wavelength is shifted by 0.01 and rounded to 8 decimals, for example 846.0
			// becomes 846.01.
			lambdaMin = Math.round((in.getLambdaMin()+0.01)*1e8)/1e8;
						
			// Output pixel i averages input pixels 3i..3i+2. With 2401 inputs the last pixel,
			// index 2400, is dropped.
			for (int i=0; i<sampled.length; i++)
				sampled[i] = (flux[3*i]+flux[3*i+1]+flux[3*i+2])/3.;
			
			if (fluxErr!=null){
				double[] sampledErr = new double[nSampNom];
				for (int i=0; i<sampled.length; i++)
					sampledErr[i] = (fluxErr[3*i]+fluxErr[3*i+1]+fluxErr[3*i+2])/3.;
				
				in = new ArraySpectrum(in.getId(), sampled, sampledErr, lambdaMin, nomStep);
			}else
				in = new ArraySpectrum(in.getId(), sampled, lambdaMin, nomStep);
		}
		return in;
	}
		
	/**
	 * Method mean_absolute deviation (MAD)
	 *
	 * @param x
	 * @return mean absolute deviation
	 */
	public static double mad(double[] x) {
		// Deviations are taken around the mean, not the median. {1,2,3} gives mean 2, deviations
		// 1,0,1 and a result of 2/3. An empty array gives NaN.
		int length = x.length;

		double total = 0;
		for(int i = 0; i < length; i++) {
			total += x[i];
		}

		double average = total / length;
		double[] differences = new double[length];

		for (int j = 0; j < length; j++) {
			double difference = Math.abs(x[j] - average);
			differences[j] = difference;
		}

		double total2 = 0;
		for(int k = 0; k < length; k++) {
			total2 += differences[k];
		}

		return total2 / length;
	}
	
	/**
	 * Estimates SNR in a spectrum using the errors.
	 *
	 * @param flux the flux
	 * @param errors the errors on the flux
	 * @return Mean(|flux| / |error|) over all pixels, pixels with a null error counting as 0
	 */
	public static double snrUsingErrors(double[] flux, double[] errors) {
		
		// sqrt(v*v) is |v|. Pixels with zero error add nothing to the sum but still count in the
		// divisor: flux {10,10} with errors {1,0} gives 10/2 = 5.
		double sum = 0;
		for(int i=0;i<errors.length;i++){
			if(errors[i]!=0){	
				double sigPos = Math.sqrt(flux[i]*flux[i]);
				double err = Math.sqrt(errors[i]*errors[i]);
				sum = sum + sigPos/err;
			}
		}
		return sum/errors.length;
	}
	
	/**
	 * Method to test if an array of GridNodeParameters is sorted
	 *
	 * @param parameters
	 * @return boolean, true if array is sorted, false otherwise
	 */
	public static boolean isSorted(GridNodeParameters[] parameters){
		
		// Only adjacent pairs are compared. Arrays of length 0 or 1 are reported sorted.
		boolean result = true;
		for(int i=0; i<parameters.length-1; i++){
			if(parameters[i].compareTo(parameters[i+1]) == 1){
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Iterative sigma clipping to estimate continumm of a spectra.
	 * Spectrum is represented by a simple vector. 
	 * @param order Fixed degree knot points are employed to apply a polynomial fit to data.
	 * @param nIter Number of iterations
	 * @param lowRes Multiple of standard deviation on the left part of Gaussian
	 * @param highRes Multiple of standard deviation on the right part of Gaussian
	 * @param flux flux 
	 * @return y flux with clipping and extreme flux instead continuum flux 
	 * @throws NotStrictlyPositiveException
	 */
	public static double[] continuum(int order, int nIter, double lowRes, double highRes, double[] flux) throws NotStrictlyPositiveException{

		// The method works on a copy, so the caller's flux is left untouched. The abscissa is the
		// pixel index.
		double[] y = new double[flux.length];
		System.arraycopy(flux, 0, y, 0, flux.length);
		double[] x = new double[y.length];
		for(int i=0; i<y.length; i++){
			x[i]=i;
		}

		double[] yfit;

		for(int iter=0; iter<nIter; iter++){

			// Each iteration refits the values already clipped by earlier iterations. With nIter 0
			// the copy comes back unchanged.
			yfit = MathUtils.fit(x, y, order);
			double[] diff = new double[yfit.length];

			//Computing of standard deviation around the fit
			double sigma = 0;
			for(int i=0; i<diff.length; i++){
				
				// The divisor n-order-1 is the number of degrees of freedom left after fitting
				// order+1 coefficients.
				sigma = sigma + (( Math.pow((yfit[i] - y[i]), 2) ) / (x.length-order-1));
				
			}
			sigma = Math.sqrt(sigma);

			//Comparison of y vector with yfit vector
			for(int i=0; i<y.length; i++){
				// Clipped points are replaced by the fit value rather than removed, so the length
				// stays fixed. lowRes and highRes allow asymmetric bounds.
				if(y[i]<yfit[i]-(lowRes*sigma) || y[i]>yfit[i]+(highRes*sigma)){
					y[i] = yfit[i];
				}
			}

		}

		return y;

	}

	/**
	 * Simple least squares polynomial fit using Polynomial Curve Fitter.
	 * @param x abscissa
	 * @param y ordinates
	 * @param order polynomial degree fit (1, 2, etc)
	 * @return y ordinates of the fitted data
	 */
	public static double[] fit(double[] x, double[] y, int order){

		//Polynomial fit of a given degree from a given points. Using Least Square method.
		PolynomialCurveFitter fitter = PolynomialCurveFitter.create(order);
		// Every point gets weight 1, so this is an unweighted least-squares fit.
		Vector<WeightedObservedPoint> vec = new Vector<WeightedObservedPoint>();

		for(int i=0; i<x.length; i++){
			vec.addElement(new WeightedObservedPoint(1.0, x[i], y[i]));
		}
		//Initial guess is done inside the fitter
		double[] coeff = fitter.fit(vec);

		//Calculation of fit_abscissa data
		double[] res = new double[x.length];
		// PolynomialCurveFitter returns coefficients lowest degree first, so coeff[j] multiplies
		// x^j. res starts at 0.
		for(int i=0; i<x.length; i++){
			for(int j=0; j<coeff.length; j++){
				res[i] += Math.pow(x[i], j)*coeff[j];
			}
		}

		return res;
	}
	
	/**
	 * Test if a grid is regular
	 * It builds the first and second order derivatives and checks that,
	 * for each parameter, the second derivatives take at most 3 distinct values.
	 *  
	 * @param parameters the grid to test
	 * @return true if the grid is regular, false if not.
	 */
	public static boolean isRegular(GridNodeParameters[] parameters) {
		// Nodes are differenced in array order, so the result depends on how the grid is ordered.
		Vector<double[]> listOfParams = new Vector<double[]>();
		for (GridNodeParameters p : parameters)
			listOfParams.addElement(p.getParamsAsArray());
		
		return isRegular(listOfParams);
	}

	/**
	 * Test if a list of array is regular
	 * It builds the first and second order derivatives and checks that,
	 * for each parameter, the second derivatives take at most 3 distinct values.
	 * 
	 * @param listOfParams the list of array to test
	 * @return true if the list is regular, false if not.
	 */
	public static boolean isRegular(Vector<double[]> listOfParams) {
		
		//get derivatives
		Vector<double[]> first = deriv(listOfParams);
		// The second call needs at least one first difference, so the grid must hold at least two
		// nodes.
		Vector<double[]> second = deriv(first);
		
		//test
		boolean regular = true;
		// type.ordinal() indexes each parameter array, so array positions must follow the
		// ThetaType declaration order.
		for (ThetaType type : ThetaType.values()) {
			//compute the number of occurrences of each value
			LinkedHashMap<Double, Integer> count = new LinkedHashMap<Double, Integer>();
			for (double[] elems : second) {
				double val = elems[type.ordinal()];
				// Only count.size(), the number of distinct values, decides regularity. Double
				// keys compare exactly, so rounding noise creates extra distinct values.
				if (count.containsKey(val))
					count.put(val, count.get(val)+1);
				else
					count.put(val, 0);
			}

			//if there are more than 3 distinct values for a given parameter, the grid is irregular
			if (count.size() > 3)
				regular = false;
		}
		
		return regular;
	}
	
	
	/**
	 * Compute the absolute first order derivatives of the input vector of vector
	 * 
	 * @param listOfParams the input vector
	 * @return the first order derivatives of the input vector of vector
	 */
	private static Vector<double[]> deriv(Vector<double[]> listOfParams) {
		Vector<double[]> result = new Vector<double[]>();
		// The width comes from the first element, so the list must not be empty. The result has
		// one row fewer than the input.
		int size = listOfParams.get(0).length; //the size of the vector
		for (int i=0; i<listOfParams.size()-1; i++) {
			double[] val = new double[size];
			for (int j=0; j<val.length; j++)
				val[j] = Math.abs(listOfParams.get(i+1)[j]-listOfParams.get(i)[j]);
			result.addElement(val);
		}
		return result;
	}
	
	/**
	 * Estimates SNR based on Wavelets
	 *
	 * @param fflux the flux
	 * @return SNR, or NaN if the wavelet transform cannot be performed
	 */
	public static double computeSnrUsingWavelets(double[] fflux) {

		// The signal is copied before it is handed to the transform, so the caller's array is left
		// as it was.
		double[] flux = new double[fflux.length];
		for(int i=0;i<flux.length; i++){
			flux[i] = fflux[i];
		}

		try {
			// A single octave keeps only the finest scale, where the noise is measured.
			int oct = 1;
			CWT cwt = new CWT();

			//Noise is estimated on the Wavelet transform on the highest resolution
			cwt.setNoct(oct);
			cwt.setSignal(flux);
			cwt.perform();

			double variance = cwt.getVarNoise();

			double l2Spec = 0;
			for(int i=0; i<flux.length; i++){
				l2Spec += flux[i]*flux[i];
			}

			// This is the RMS flux divided by the noise sigma: RMS 10 with a noise variance of 1
			// gives an SNR of 10.
			return (Math.sqrt(l2Spec / (variance * flux.length)));
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException maps to NaN; other exceptions propagate.
			return Double.NaN;
		}
	}
	
	/**
	 * Estimates SNR in a spectrum from its reconstruction.
	 *
	 * @param spectrum the observed spectrum
	 * @param reconstructed the reconstructed spectrum
	 * @return 1 / standard deviation of the relative residuals on the selected pixels,
	 * 		or positive infinity if fewer than 2 pixels are selected
	 * @throws MatisseException if both spectra do not have the same size
	 */
	public static double snr(double[] spectrum, double[] reconstructed) throws MatisseException {
		
		if (spectrum.length!=reconstructed.length) throw new MatisseException("spectrum and reconstructed have not the same size");
		
		int size = spectrum.length;
		double snr = Double.POSITIVE_INFINITY;
		Vector<Integer> pixies = new Vector<Integer>();
				
		//list of index in which the sign of two successive elements of observed spectrum minus reconstructed spectrum is different
		for (int j = 1; j < size-1; j++)	{
			double nPix1, nPix0, nPix2;
			nPix1 = spectrum[j-1] - reconstructed[j-1];
			nPix0 = spectrum[j] - reconstructed[j];
			nPix2 = spectrum[j+1] - reconstructed[j+1];
			if ((nPix1*nPix0)<0 || (nPix0*nPix2)<0)
				pixies.addElement(j);
		}

		//select the pixels whose flux is above a threshold, lowering the threshold
		// until at least CONTINUUM pixels are selected or it drops below 0.5
		Vector<Double> ssElmt = new Vector<Double>();
		// Indices into ssElmt are positions in pixies, not in the spectrum, so they are mapped
		// back through pixies below.
		for(Integer i : pixies)    	
			ssElmt.addElement(spectrum[i]);
		
		boolean cond = true;
		float continuInitial = .98f; 
		Vector<Integer> selected = null;
		do {
			selected = whereGt(ssElmt, continuInitial);
			// The threshold moves as t -> 2t-1: 0.98, 0.96, 0.92, 0.84, 0.68, then 0.36, which
			// ends the loop. The lowest threshold ever applied is 0.68, and it is compared with
			// raw flux.
			continuInitial = continuInitial - (1-continuInitial);
			cond = !(continuInitial<.5 || selected.size()>=CONTINUUM);
		}while (cond);
		
		if (selected.size()>=2) {
			double[] snrComp = new double[selected.size()];
			for (int j = 0; j < selected.size(); j++){
				int elmt = pixies.get(selected.get(j));
				snrComp[j] = (reconstructed[elmt]-spectrum[elmt])/reconstructed[elmt];
			}
			// The sample variance needs at least two values, which is why fewer than two selected
			// pixels leave the result infinite.
			snr = 1./Math.sqrt(StatUtils.variance(snrComp));
		}

		return snr;
	}
	
	/**
	 * Returns the positions in vector whose element is strictly greater than val.
	 */
	private static Vector<Integer> whereGt(Vector<Double> vector, double val) {
		Vector<Integer> result = new Vector<Integer>();
		int i = 0;
		for (double elem : vector) {
			if (elem > val) result.addElement(i); 
			i++;
		}
		
		return result;
	}
}
